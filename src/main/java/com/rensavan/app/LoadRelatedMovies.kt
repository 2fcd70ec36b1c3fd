/*
 * Fills the related-titles row: queries the catalog by VJ name or first genre, reads a movie array
 * from one of two JSON shapes, and shows up to 12 movies other than the current one.
 */
package com.rensavan.app

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder

internal suspend fun MovieDetailActivity.loadRelatedMovies(
    vjName: String,
    titleView: TextView,
    genre: String,
    currentMovieId: String,
    adapter: MovieAdapter,
    rvRelated: RecyclerView
) {
    try {
        val url = if (vjName.isNotEmpty()) {
            titleView.text = "More from $vjName"
            val encodedVjName = URLEncoder.encode(vjName, "UTF-8")
            "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_catalog&vjname=$encodedVjName"
        } else {
            val isSeries = intent.getBooleanExtra("movie_series", false)
            titleView.text = if (isSeries) "Similar Shows" else "More Like This"
            // Only the first comma-separated genre is used; "Drama, Action" queries "Drama", and no
            // genre queries "Action".
            val firstGenre = genre.split(",").firstOrNull()?.trim()?.ifEmpty { null } ?: "Action"
            val encodedGenre = URLEncoder.encode(firstGenre, "UTF-8")
            "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&genre=$encodedGenre&page=1"
        }

        // The blocking execute() runs on the IO dispatcher; the body string comes back to the
        // caller's context for parsing.
        val bodyStr = withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().body?.string() ?: "{}"
        }
        val rootJson = JSONObject(bodyStr)
        // Accepts responses wrapped in a "data" object or unwrapped at the root.
        val dataJson = rootJson.optJSONObject("data") ?: rootJson

        // An "items" array wins; otherwise only the first category's "movies" array is used.
        val relatedList = when {
            dataJson.optJSONArray("items") != null -> dataJson.optJSONArray("items")
            dataJson.has("categories") -> dataJson.optJSONArray("categories")?.optJSONObject(0)?.optJSONArray("movies")
            else -> null
        }

        // Empty or unrecognized responses return without touching the adapter or any visibility.
        if (relatedList == null || relatedList.length() <= 0) return

        val parsed = parseMovieList(relatedList)
        // Filtering runs before the cap, so 13 parsed items that include the current movie still
        // yield 12.
        val filtered = parsed.filter { it.id != currentMovieId }.take(12)

        if (filtered.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                // The activity may have closed during the request, so UI updates are skipped then.
                if (!isDestroyed && !isFinishing) {
                    adapter.updateMovies(filtered)
                    titleView.visibility = View.VISIBLE
                    rvRelated.visibility = View.VISIBLE
                }
            }
        }
    } catch (e: Exception) {
        // Errors, including JSON parse failures, are swallowed here; only the title text may have
        // changed.
        Log.e("MovieDetailActivity", "Failed to load related: ${e.message}")
    }
}
