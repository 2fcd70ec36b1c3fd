package com.rensavan.app

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun toggleListRequest(movieId: String, title: String, coverUrl: String, isSeries: Boolean, vjName: String, token: String, activity: MovieDetailActivity, btn: View) {
    try {
        val formBody = FormBody.Builder()
            .add("subject_id", movieId)
            .add("title", title)
            .add("cover_url", coverUrl)
            .add("subject_type", if (isSeries) "2" else "1")
            .add("vjname", vjName)
            .build()
        val req = Request.Builder()
            .url("${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=toggle_my_list&token=$token")
            .post(formBody).build()
        val body = withContext(Dispatchers.IO) {
            // An empty or absent body becomes "", which makes JSONObject throw; the catch then
            // tells the user.
            activity.client.newCall(req).execute().use { it.body?.string() ?: "" }
        }
        val json = JSONObject(body)
        // A missing "code" counts as failure, so only an explicit 0 updates the button; any other
        // value leaves it unchanged.
        if (json.optInt("code", 1) != 0) return
        val inList = json.optBoolean("in_list", false)
        // Views must be touched on the main thread.
        withContext(Dispatchers.Main) {
            activity.updateToggleButton(btn, inList)
        }
    } catch (e: Exception) {
        // Through the main dispatcher, like the button update, so a screen closed mid-request
        // (its scope cancelled) shows no error.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, AppErrors.friendly(e), Toast.LENGTH_SHORT).show()
        }
    }
}
