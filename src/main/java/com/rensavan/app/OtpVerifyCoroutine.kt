/*
 * Sends the email and the entered OTP to the verify_otp_only endpoint and shows the result on the
 * OTP input. A success sets the shared otpVerified flag, outlines the box green, hides the timer
 * text and reveals the new-password section. A rejection outlines the box red, re-enables the
 * field and shows the server message. Network or parse failures only re-enable the field and show
 * a toast.
 */
package com.rensavan.app

import android.graphics.Color
import android.text.Editable
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class OtpVerifyCoroutine(
    private val email: String,
    private val otp: Editable,
    private val otpVerified: Ref.BooleanRef,
    private val tilOtp: TextInputLayout,
    private val etOtp: TextView,
    private val tvTimer: TextView,
    private val layoutNewPass: View,
    private val activity: AuthActivity
) {
    suspend operator fun invoke() {
        try {
            val formBody = FormBody.Builder()
                .add("email", email)
                .add("otp", otp.toString())
                .build()
            val request = Request.Builder()
                .url("${SecurityUtils.baseUrl}/api/auth.php?action=verify_otp_only")
                .post(formBody)
                .build()

            val bodyStr = withContext(Dispatchers.IO) {
                activity.client.newCall(request).execute().body?.string() ?: "{}"
            }

            // A non-JSON body throws here and ends up in the catch block.
            val json = JSONObject(bodyStr)
            if (json.optBoolean("success", false)) {
                // Setting the shared flag makes OtpResetTextWatcher ignore any later edits.
                otpVerified.element = true
                tilOtp.boxStrokeWidth = 4
                tilOtp.boxStrokeColor = Color.parseColor("#10B981") // Green for success
                etOtp.isEnabled = false
                tvTimer.visibility = View.GONE

                // Show New Password fields
                layoutNewPass.visibility = View.VISIBLE
            } else {
                // The field is re-enabled so that a wrong code can be retyped.
                etOtp.isEnabled = true
                tilOtp.boxStrokeWidth = 4
                tilOtp.boxStrokeColor = Color.parseColor("#EF4444") // Red for failure
                Toast.makeText(activity, json.optString("message"), Toast.LENGTH_LONG).show()

                // A message containing "Maximum attempts" undoes the re-enable above and keeps the
                // field locked.
                if (json.optString("message").contains("Maximum attempts")) {
                    etOtp.isEnabled = false
                }
            }
        } catch (_: Exception) {
            // Unlike a rejection, this path leaves the outline as it was.
            etOtp.isEnabled = true
            Toast.makeText(activity, "Network error verifying OTP.", Toast.LENGTH_SHORT).show()
        }
    }
}
