package app.opengraph

import android.content.Context
import com.google.gson.Gson

/** Keeps the Open Graph results already read, per page URL, so a page is fetched once. */
class ShareContext(context: Context) {
    private val preferences = context.getSharedPreferences("open_graph_cache", Context.MODE_PRIVATE)

    fun get(url: String): OpenGraphResult? =
        preferences.getString(url, null)?.let { Gson().fromJson(it, OpenGraphResult::class.java) }

    fun put(url: String, result: OpenGraphResult) {
        preferences.edit().putString(url, Gson().toJson(result)).apply()
    }
}
