/*
 * Fetches a movie's detail record and fills in its description and cast list on the detail screen.
 * Fields may sit under "data" or at the top level, and alternative field names are read for each
 * value. The work runs on the IO dispatcher and UI updates on the main dispatcher, while failures
 * are only logged.
 */
package com.rensavan.app

import android.util.Log
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun loadCastDetails(movieId: String, activity: MovieDetailActivity, castAdapter: CastAdapter, titleView: TextView, rvCast: RecyclerView) {
    try {
        val req = Request.Builder().url("${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=detail&subjectId=$movieId").build()
        
        val bodyStr = withContext(Dispatchers.IO) {
            fetchCastBody(activity, req)
        }
        val root = JSONObject(bodyStr)
        val data = root.optJSONObject("data") ?: root
        
        val detailDesc = data.optString("introduction", data.optString("description", ""))
        // Placeholder texts are skipped so that they never replace the description already on
        // screen.
        if (detailDesc.isNotBlank() && detailDesc != "No description available." && detailDesc != "No synopsis available.") {
            withContext(Dispatchers.Main) {
                updateDetailDescription(activity, detailDesc)
            }
        }
        
        // A missing or empty cast array, or one with no named entries, leaves the cast views
        // unchanged.
        val staffArr = data.optJSONArray("staffList") ?: data.optJSONArray("cast") ?: return
        if (staffArr.length() <= 0) return
        val castList = ArrayList<CastMember>()
        for (i in 0 until staffArr.length()) {
            val person = staffArr.optJSONObject(i) ?: continue
            val name = person.optString("name", "")
            if (name.length > 0) {
                // The image falls back through avatarUrl, cover_url, avatar and image, then an
                // empty string.
                val image = person.optString("avatarUrl", person.optString("cover_url", person.optString("avatar", person.optString("image", ""))))
                castList.add(CastMember(name, image))
            }
        }
        if (castList.isEmpty()) return
        withContext(Dispatchers.Main) {
            updateCastList(activity, castAdapter, castList, titleView, rvCast)
        }
    } catch (e: Exception) {
        Log.e("MovieDetailActivity", "Cast load failed: ${e.message}")
    }
}
