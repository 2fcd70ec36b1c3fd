/*
 * Sends a report about a movie as a form POST to the my_reports endpoint, then shows the result on
 * the main thread. A JSON code of 0 counts as success: a toast appears, the dialog closes and
 * ReportsActivity opens. Any other code, or a thrown error, re-enables the send button and
 * restores its label.
 */
package com.rensavan.app

import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

suspend fun MovieDetailActivity.submitFeedback(prefs: SharedPreferences, movieTitle: String, subject: String, message: String, dialog: BottomSheetDialog, btnSend: MaterialButton) {
    try {
        // A missing token is sent as an empty string rather than left out.
        val token = prefs.getString("user_token", "") ?: ""
        val formBody = FormBody.Builder()
            .add("action", "create")
            .add("token", token)
            .add("subject", "[$movieTitle] $subject")
            .add("message", message)
            .build()

        val req = Request.Builder()
            .url("${SecurityUtils.baseUrl}/api/my_reports.php")
            .post(formBody)
            .build()

        val responseText = client.newCall(req).execute().use { it.body?.string() ?: "" }
        // An empty or non-JSON body makes JSONObject throw, and the catch below handles it.
        val json = JSONObject(responseText)
        val success = json.optInt("code") == 0
        val msg = if (success) "Report submitted! We'll get back to you soon."
                  else json.optString("msg", "Failed to send")

        withContext(Dispatchers.Main) {
            Toast.makeText(this@submitFeedback, msg, Toast.LENGTH_LONG).show()
            if (success) {
                dialog.dismiss()
                startActivity(Intent(this@submitFeedback, ReportsActivity::class.java))
            } else {
                btnSend.isEnabled = true
                btnSend.text = "Send Report"
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@submitFeedback, "Failed to send: ${e.message}", Toast.LENGTH_SHORT).show()
            btnSend.isEnabled = true
            btnSend.text = "Send Report"
        }
    }
}
