/*
 * Fetches the movie detail JSON on the IO dispatcher and, if it has a non-empty trailer_url, plays
 * that trailer on the main thread. Failures are only logged.
 */
package com.rensavan.app

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MovieDetailActivity.loadTrailerDetails(movieId: String) {
    try {
        val url = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=detail&subjectId=$movieId"
        val bodyString = withContext(Dispatchers.IO) { fetchTrailerBody(url) }
        val json = JSONObject(bodyString)

        // A missing code defaults to 1, so a response without one is treated as failure and
        // ignored.
        val code = json.optInt("code", 1)
        if (code != 0) return

        val data = json.optJSONObject("data") ?: return
        val trailerUrl = data.optString("trailer_url", "")
        if (trailerUrl.isNotEmpty()) {
            withContext(Dispatchers.Main) { playTrailer(trailerUrl) }
        }
    } catch (e: Exception) {
        Log.e("MovieDetailActivity", "Failed to load trailer: ${e.message}")
    }
}
