package com.rensavan.app

import android.os.CountDownTimer

import com.google.android.material.bottomsheet.BottomSheetDialog

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches the OTP field and verifies the code with the server as soon as six characters are
 * entered; on success it hands signup on to step two.
 */
class OtpRegisterTextWatcher(
    private val otpVerified: Ref.BooleanRef,
    private val etOtp: android.widget.TextView,
    private val activity: AuthActivity,
    private val tilOtp: com.google.android.material.textfield.TextInputLayout,
    private val email: String,
    private val timer: Ref.ObjectRef<CountDownTimer?>,
    private val dialog: BottomSheetDialog
) : android.text.TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: android.text.Editable?) {
        // Once verified, later edits are ignored so no second verify request is sent.
        if (otpVerified.element) return
        
        if (s?.length == 6) {
            // Disabling the field while the request runs keeps further edits from starting a
            // duplicate verification.
            etOtp.isEnabled = false
            activity.scope.launch {
                try {
                    val builder = okhttp3.FormBody.Builder()
                        .add("email", email)
                        .add("otp", s.toString())
                    val request = okhttp3.Request.Builder()
                        .url("${SecurityUtils.baseUrl}/api/auth.php?action=verify_otp_only")
                        .post(builder.build())
                        .build()
                    val responseString = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                        // An empty body becomes "{}", which parses to an object without "success"
                        // and so counts as a failure.
                        activity.client.newCall(request).execute().body?.string() ?: "{}"
                    }
                    val resJson = org.json.JSONObject(responseString)
                    if (resJson.optBoolean("success", false)) {
                        otpVerified.element = true
                        tilOtp.boxStrokeWidth = 4
                        tilOtp.boxStrokeColor = android.graphics.Color.parseColor("#10B981")
                        etOtp.isEnabled = false
                        // Stops the resend countdown so it cannot re-enable resending after the
                        // code has been accepted.
                        timer.element?.cancel()
                        // The 800 ms pause keeps the green border visible before the dialog
                        // closes.
                        delay(800)
                        dialog.dismiss()
                        activity.skipSecurity = true
                        activity.isSignupStep2 = true
                        activity.handleSubmit()
                    } else {
                        etOtp.isEnabled = true
                        tilOtp.boxStrokeWidth = 4
                        tilOtp.boxStrokeColor = android.graphics.Color.parseColor("#EF4444")
                        android.widget.Toast.makeText(activity, resJson.optString("message"), android.widget.Toast.LENGTH_LONG).show()
                        // When the server's message reports the attempt limit, the field stays
                        // disabled even though it was re-enabled above.
                        if (resJson.optString("message").contains("Maximum attempts")) {
                            etOtp.isEnabled = false
                        }
                    }
                } catch (e: Exception) {
                    // Any failure, including a JSON parse error, re-enables the field so the user
                    // can try again.
                    etOtp.isEnabled = true
                    android.widget.Toast.makeText(activity, "Network error verifying OTP.", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Under six characters the verdict border is hidden.
            tilOtp.boxStrokeWidth = 0
        }
    }
}
