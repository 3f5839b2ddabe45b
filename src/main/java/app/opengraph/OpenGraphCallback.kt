/*
 * OpenGraphLoader calls one of these methods on the main thread for each load.
 */
package app.opengraph

interface OpenGraphCallback {
    fun onPostResponse(openGraphResult: OpenGraphResult)

    fun onError(error: String)
}
