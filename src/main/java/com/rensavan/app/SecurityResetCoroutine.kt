/*
 * Posts the email, three security answers and the new password to the reset_password_with_security
 * endpoint and applies the JSON reply to the reset dialog. The request runs on the IO dispatcher,
 * and the view updates after withContext run on the caller's context. Success closes the dialog
 * and fills the activity's password field, while a rejection or failure leaves the dialog open and
 * shows a toast.
 */
package com.rensavan.app

import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class SecurityResetCoroutine(
    private val email: String,
    private val a1: String,
    private val a2: String,
    private val a3: String,
    private val pass: String,
    private val btnReset: TextView,
    private val dialog: BottomSheetDialog,
    private val activity: AuthActivity
) {
    suspend operator fun invoke() {
        try {
            val formBody = FormBody.Builder()
                .add("email", email)
                .add("security_a1", a1)
                .add("security_a2", a2)
                .add("security_a3", a3)
                .add("new_password", pass)
                .build()
            val request = Request.Builder()
                .url("${SecurityUtils.baseUrl}/api/auth.php?action=reset_password_with_security")
                .header("User-Agent", "Android App")
                .post(formBody)
                .build()

            val bodyStr = withContext(Dispatchers.IO) {
                SecurityResetBodyFetcher(activity, request).invoke()
            }

            // A non-JSON body throws here and is reported as "Network error.".
            val json = JSONObject(bodyStr)
            // The button is restored before the branch so that both outcomes leave it usable.
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"

            if (json.optBoolean("success", false)) {
                // This flow has no countdown, so nothing needs cancelling before the dismiss.
                dialog.dismiss()
                Toast.makeText(activity, "Password reset successfully!", Toast.LENGTH_LONG).show()
                activity.etPassword.setText(pass)
            } else {
                // The server's message is shown if present; otherwise the fallback "Reset failed."
                // is shown.
                Toast.makeText(activity, json.optString("message", "Reset failed."), Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) {
            // Parse errors land here as well as I/O failures.
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"
            Toast.makeText(activity, "Network error.", Toast.LENGTH_SHORT).show()
        }
    }
}
