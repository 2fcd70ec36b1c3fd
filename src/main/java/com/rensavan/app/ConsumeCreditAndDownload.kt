/*
 * Charges one download credit on the server for the current movie or episode, then queues the file
 * locally. On success it caches the remaining credit count in prefs and hands the title, episode
 * and URL to the download manager. A failed response or a false success flag shows the
 * out-of-credits dialog with the server message. Exceptions show a friendly toast, and the finally
 * block re-enables the download button on every path.
 */
package com.rensavan.app

import android.content.SharedPreferences
import android.view.View
import android.widget.Toast

import com.rensavan.app.download.DownloadManagerApp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

suspend fun PlayerActivity.consumeCreditAndDownload(
    token: String,
    email: String,
    btnDownload: View,
    prefs: SharedPreferences,
    url: String
) {
    try {
        val apiUrl = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=consume_download_credit"
        val reqBody = FormBody.Builder()
            .add("token", token).add("email", email)
            .add("type", if (isSeries) "series" else "movie").add("count", "1").build()
        // The body is read on the IO dispatcher too, not on the main thread.
        val (isSuccessful, body) = withContext(Dispatchers.IO) {
            client.newCall(Request.Builder().url(apiUrl).post(reqBody).build()).execute()
                .use { it.isSuccessful to (it.body?.string() ?: "{}") }
        }
        // A body that is not valid JSON makes this throw, which the catch turns into a toast.
        val json = JSONObject(body)
        if (isSuccessful && json.optBoolean("success")) {
            val remaining = with(json) {
                val moviesLeft = optInt("movies_left", -1)
                val moviesRemaining = optDouble("movies_remaining", -1.0)
                // movies_left wins when it is zero or more; otherwise movies_remaining is
                // truncated (2.7 gives 2); with neither present the result is -1.
                if (moviesLeft >= 0) moviesLeft else if (moviesRemaining >= 0.0) moviesRemaining.toInt() else -1
            }
            // A negative value means no count was returned, so the cached credits stay as they
            // were.
            if (remaining >= 0) prefs.edit().putInt("cached_credits", remaining).apply()

            // Each character other than a letter, digit, dot or hyphen becomes an underscore, so
            // "My Show: S1" at episode 3 gives "My_Show__S1_E3".
            val safeTitle = movieTitle.replace(Regex("[^a-zA-Z0-9.\\-]"), "_") + if (isSeries) "_E$currentEpisode" else ""
            val fileName = "$safeTitle.mp4"

            DownloadManagerApp.enqueueDownload(
                context = this,
                movieId = movieId,
                title = if (isSeries) "$movieTitle - Episode $currentEpisode" else movieTitle,
                coverUrl = intent.getStringExtra("movie_cover") ?: "",
                isSeries = isSeries,
                seriesId = movieId,
                seriesTitle = movieTitle,
                episodeName = if (isSeries) "Episode $currentEpisode" else "",
                episodeNumber = if (isSeries) currentEpisode else 1,
                url = url,
                filePath = fileName
            )
            Toast.makeText(this, "Download started!", Toast.LENGTH_SHORT).show()
        } else {
            val msg = json.optString("message", "You have 0 download credits remaining. Click below to load more downloads and continue downloading.")
            showOutOfCreditsDialog(token, msg)
            btnDownload.isEnabled = true
        }
    } catch (e: Exception) {
        Toast.makeText(this, AppErrors.friendly(e), Toast.LENGTH_SHORT).show()
    } finally {
        btnDownload.isEnabled = true
    }
}
