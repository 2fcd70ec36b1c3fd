/*
 * Submits the email, the trimmed OTP text and the new password to the reset_password_with_otp
 * endpoint, then updates the reset dialog from the JSON reply. The blocking call runs on the IO
 * dispatcher, and the view updates after withContext run on the caller's context. On success it
 * cancels the shared countdown, closes the dialog and fills the activity's password field.
 */
package com.rensavan.app

import android.os.CountDownTimer
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class OtpResetCoroutine(
    private val email: String,
    private val etOtp: TextView,
    private val pass: String,
    private val btnReset: TextView,
    private val timer: Ref.ObjectRef<CountDownTimer?>,
    private val dialog: BottomSheetDialog,
    private val activity: AuthActivity
) {
    suspend operator fun invoke() {
        try {
            val formBody = FormBody.Builder()
                .add("email", email)
                .add("otp", etOtp.text.toString().trim())
                .add("new_password", pass)
                .build()
            val request = Request.Builder()
                .url("${SecurityUtils.baseUrl}/api/auth.php?action=reset_password_with_otp")
                .post(formBody)
                .build()

            val bodyStr = withContext(Dispatchers.IO) {
                OtpResetBodyFetcher(activity, request).invoke()
            }

            // A body that is not JSON makes this throw, which the catch below reports as "Network
            // error.".
            val json = JSONObject(bodyStr)
            // The button is restored before the branch so that success and rejection both leave it
            // usable.
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"

            if (json.optBoolean("success", false)) {
                // The timer sits in a shared Ref and may still be null, in which case the safe
                // call skips cancelling.
                timer.element?.cancel()
                dialog.dismiss()
                Toast.makeText(activity, "Password reset successfully!", Toast.LENGTH_LONG).show()
                activity.etPassword.setText(pass)
            } else {
                // The server's message is shown if present; otherwise the fallback "Reset failed."
                // is shown.
                Toast.makeText(activity, json.optString("message", "Reset failed."), Toast.LENGTH_LONG).show()
            }
        } catch (_: Exception) {
            // Any exception, whether from I/O or parsing, also restores the button.
            btnReset.isEnabled = true
            btnReset.text = "Reset Password"
            Toast.makeText(activity, "Network error.", Toast.LENGTH_SHORT).show()
        }
    }
}
