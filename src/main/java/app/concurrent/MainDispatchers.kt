/*
 * Builds Handler-backed dispatchers for the main thread. mainDispatcher is created once, when the
 * object initializes, from an asynchronous main-looper handler, and becomes null if creation
 * throws. createHandler chooses how to get an asynchronous handler by API level: the static
 * createAsync factory on API 28 and later, otherwise the constructor that takes an async flag,
 * falling back to a plain handler.
 */
package app.concurrent

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainDispatchers {

    /**
     * Any Throwable during creation yields null, so callers must handle a missing main dispatcher.
     */
    val mainDispatcher: MainDispatcher? = try {
        HandlerDispatcher(
            createHandler(Looper.getMainLooper(), true)
        )
    } catch (e: Throwable) {
        null
    }

    @Volatile
    private var choreographer: Choreographer? = null

    fun createDispatcher(handler: Handler, name: String?) : MainDispatcher =
        HandlerDispatcher(handler, name)

    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (!async) return Handler(looper)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val method = Handler::class.java.getDeclaredMethod(
                "createAsync",
                Looper::class.java
            )
            // createAsync is static, so the reflective call passes null as the receiver.
            return method.invoke(null, looper) as Handler
        }
        try {
            val constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
            // The true argument marks the handler asynchronous, so its messages are not held back
            // by synchronization barriers.
            return constructor.newInstance(looper, null, true)
        } catch (ignored: NoSuchMethodException) {
            // Without that constructor the result is an ordinary synchronous handler.
            return Handler(looper)
        }
    }
}
