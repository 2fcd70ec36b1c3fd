/*
 * Spends one movie download credit through the server proxy, then either starts the download or
 * shows the credits dialog. The network call runs on the IO dispatcher, while each callback into
 * the activity is switched to the main dispatcher. Any exception, including a body that is not
 * valid JSON, ends in the activity's download error path.
 */
package com.rensavan.app

import android.content.SharedPreferences
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun handleMovieDownloadRequest(
    token: String,
    email: String,
    prefs: SharedPreferences,
    activity: MovieDetailActivity,
    snackbar: Snackbar,
    movieId: String,
    title: String,
    quality: Int
) {
    try {
        val creditBody = FormBody.Builder()
            .add("token", token)
            .add("email", email)
            .add("type", "movie")
            .add("count", "1")
            .build()

        val request = Request.Builder()
            .url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=consume_download_credit")
            .post(creditBody)
            .build()

        // The body is read on the IO dispatcher too, not on the main thread.
        val (isSuccessful, body) = withContext(Dispatchers.IO) {
            // use closes the response once the status and body text have been captured.
            activity.client.newCall(request).execute().use { it.isSuccessful to (it.body?.string() ?: "{}") }
        }

        val json = JSONObject(body)

        // A non-success HTTP status, or a success flag that is missing or false, both lead to the
        // credits dialog with the parsed reply.
        if (isSuccessful && json.optBoolean("success", false)) {
            // The server reports the remaining credits either as an int or as a double
            val movies = json.optInt("movies_left", -1)
            val remaining = json.optDouble("movies_remaining", -1.0)
            // Example: movies_left 4 gives 4; only movies_remaining 2.0 gives 2; neither field
            // gives -1, and then the cached count is left unchanged.
            val credits = when {
                movies >= 0 -> movies
                remaining >= 0.0 -> remaining.toInt()
                else -> -1
            }
            if (credits >= 0) {
                prefs.edit().putInt("cached_credits", credits).apply()
            }

            withContext(Dispatchers.Main) {
                activity.startDownloadAfterSnackbar(snackbar, movieId, title, quality)
            }
        } else {
            withContext(Dispatchers.Main) {
                activity.showCreditsDialog(snackbar, json, token)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            activity.showDownloadError(snackbar, e)
        }
    }
}
