/*
 * Asks the server whether a movie is in the user's list and sets the list button to match,
 * fetching on the IO dispatcher and touching views only on the main thread.
 */
package com.rensavan.app

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun MovieDetailActivity.checkListStatus(token: String, movieId: String, btn: View) {
    try {
        val request = Request.Builder()
            .url("${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=check_my_list&token=$token&subject_id=$movieId")
            .build()
        val body = withContext(Dispatchers.IO) { fetchListStatus(request) }
        // A missing "in_list" key, including the "{}" fallback body, counts as not in the list.
        val inList = JSONObject(body).optBoolean("in_list", false)
        withContext(Dispatchers.Main) { updateListButton(btn, inList) }
    } catch (e: Exception) {
        // On failure the button keeps its current state
    }
}
