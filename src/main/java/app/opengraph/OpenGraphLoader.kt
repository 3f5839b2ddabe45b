/*
 * load starts a GlobalScope coroutine on the IO dispatcher, so the work is not tied to any screen.
 * It takes a cached result, or downloads and parses the page, then switches to Main for exactly
 * one callback.
 */
package app.opengraph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads a page's Open Graph tags off the main thread and reports them on it. With errorOnEmpty,
 * a page without title, image or video is reported through onError.
 */
class OpenGraphLoader(
    private val callback: OpenGraphCallback,
    private val errorOnEmpty: Boolean,
    private val cache: ShareContext?
) {
    fun load(url: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val result = try {
                // A cache hit skips the download and is not written again. A fresh result is
                // stored, even an empty one.
                cache?.get(url) ?: parse(fetch(url), url).also { cache?.put(url, it) }
            } catch (e: Exception) {
                // Any exception, from a malformed URL to an I/O error, is reported by its message,
                // or by the URL when the message is null.
                withContext(Dispatchers.Main) { callback.onError(e.message ?: url) }
                return@launch
            }
            withContext(Dispatchers.Main) {
                if (errorOnEmpty && result.title.isNullOrEmpty() && result.image.isNullOrEmpty() && result.videoUrl.isNullOrEmpty()) {
                    callback.onError("No Open Graph data at $url")
                } else {
                    callback.onPostResponse(result)
                }
            }
        }
    }

    private fun fetch(url: String): String =
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body()?.string() ?: "" }

    private fun parse(html: String, pageUrl: String): OpenGraphResult {
        val tags = HashMap<String, String>()
        for (meta in Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE).findAll(html)) {
            val property = Regex("(?:property|name)\\s*=\\s*[\"']og:([^\"']+)[\"']", RegexOption.IGNORE_CASE)
                .find(meta.value)?.groupValues?.get(1)?.lowercase() ?: continue
            val content = Regex("content\\s*=\\s*[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
                .find(meta.value)?.groupValues?.get(1) ?: continue
            // When a tag appears twice, the first one wins. Attribute order inside a tag does not
            // matter, because each attribute is matched separately.
            tags.putIfAbsent(property, content)
        }
        // url falls back to the page URL, and og:video is preferred over og:video:url.
        return OpenGraphResult(tags["title"], tags["description"], tags["url"] ?: pageUrl, tags["image"],
            tags["video"] ?: tags["video:url"])
    }
}
