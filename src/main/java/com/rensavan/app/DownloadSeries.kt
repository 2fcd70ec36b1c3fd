/*
 * Charges download credits for a batch of series episodes, then starts one download per selected
 * episode and waits for all of them before telling the user. The credit request runs on the IO
 * dispatcher, while every snackbar, dialog and toast change is switched to Main. Fetched episodes
 * are matched to the selection by a key built from season and episode numbers.
 */
package com.rensavan.app

import android.content.SharedPreferences
import android.widget.Toast

import com.google.android.material.snackbar.Snackbar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.Request

import org.json.JSONObject

suspend fun MovieDetailActivity.downloadSeries(
        selectedEpisodes: Set<Long>, token: String, email: String, prefs: SharedPreferences,
        pd: Snackbar, mId: String, mTitle: String, quality: Int
    ) {
        try {
            // The count sent is the number of selected keys, so the server is asked to charge that
            // many credits at once.
            val epsCount = selectedEpisodes.size
            val url104 = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=consume_download_credit"
            val reqBody104 = FormBody.Builder()
                .add("token", token)
                .add("email", email)
                .add("type", "series")
                .add("count", epsCount.toString())
                .build()
            val req104 = Request.Builder().url(url104).post(reqBody104).build()
            // The body is read on the IO dispatcher too, not on the main thread.
            val (isSuccessful, body104) = withContext(Dispatchers.IO) {
                client.newCall(req104).execute().use { it.isSuccessful to (it.body?.string() ?: "{}") }
            }
            // A body that is not JSON makes this throw, which lands in the catch below and shows a
            // toast.
            val json104 = JSONObject(body104)
            
            if (isSuccessful && json104.optBoolean("success", false)) {
                // Prefers "movies_left"; when it is absent or negative, "movies_remaining" is
                // truncated instead, e.g. 3.7 becomes 3, and the cache is updated only for a
                // non-negative result.
                var remaining = json104.optInt("movies_left", -1)
                if (remaining < 0) {
                    val remainingDouble = json104.optDouble("movies_remaining", -1.0)
                    if (remainingDouble >= 0.0) remaining = remainingDouble.toInt()
                }
                if (remaining >= 0) prefs.edit().putInt("cached_credits", remaining).apply()
            } else {
                withContext(Dispatchers.Main) {
                    pd.dismiss()
                    val errorMsg = json104.optString("message", "You have 0 download credits remaining. Click below to load more downloads and continue downloading.")
                    showOutOfCreditsDialog(token, errorMsg)
                }
                // Returning here means no download starts when the charge is refused.
                return
            }

            withContext(Dispatchers.Main) { pd.setText("Preparing ${epsCount} episode(s)...") }
            
            val jobs = mutableListOf<Job>()
            for (ep in allFetchedEpisodes) {
                // Season comes from "se", else "season", else defaults to 1.
                val se = ep.optInt("se", ep.optInt("season", 1))
                // E.g. season 2, episode 5 gives key 200005, which must match a key in
                // selectedEpisodes.
                val e = ep.optInt("episode")
                // Episode key: season * 100000 + episode
                val pId = (se * 100000L) + e.toLong()
                
                if (pId in selectedEpisodes) {
                    // A blank title or the literal text "null" falls back to "Episode N".
                    val t = ep.optString("title").let { if (it.isBlank() || it == "null") "Episode $e" else it }
                    jobs.add(startDownload(mId, mTitle, e, t, quality, false, false, se))
                }
            }
            
            // Suspends until every started download job completes, so the popup below appears only
            // afterwards.
            jobs.forEach { it.join() }
            
            withContext(Dispatchers.Main) {
                pd.dismiss()
                // The popup is skipped once the activity is finishing or destroyed.
                if (!isDestroyed && !isFinishing) {
                    showDownloadStartedPopup(selectedEpisodes.size)
                }
            }
        } catch (e: Exception) {
            // Any failure, including the network call, dismisses the snackbar and shows a friendly
            // message.
            withContext(Dispatchers.Main) {
                pd.dismiss()
                Toast.makeText(this@downloadSeries, AppErrors.friendly(e), Toast.LENGTH_SHORT).show()
            }
        }
    }
