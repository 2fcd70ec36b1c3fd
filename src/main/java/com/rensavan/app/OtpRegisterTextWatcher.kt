/*
 * Checks a registration OTP as soon as six characters are typed and, on success, hands control
 * back to the activity's signup flow. State is shared with the creator through the Ref holders:
 * otpVerified stops further checks once set, and timer holds the resend countdown that success
 * cancels. Each complete entry locks the field and posts email and code on the activity's scope.
 * It then either marks the box, closes the dialog and calls handleSubmit with skipSecurity and
 * isSignupStep2 set, or re-enables the field and shows the server message.
 */
package com.rensavan.app

import android.graphics.Color
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class OtpRegisterTextWatcher(
    private val otpVerified: Ref.BooleanRef,
    private val etOtp: TextView,
    private val activity: AuthActivity,
    private val tilOtp: TextInputLayout,
    private val email: String,
    private val timer: Ref.ObjectRef<CountDownTimer?>,
    private val dialog: BottomSheetDialog
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Once a code has been accepted, later edits never send another request.
        if (otpVerified.element) return
        
        if (s?.length == 6) {
            // The field is locked first so no further edit can start a second request while this
            // one is pending.
            etOtp.isEnabled = false
            activity.scope.launch {
                try {
                    val builder = FormBody.Builder()
                        .add("email", email)
                        .add("otp", s.toString())
                    val request = Request.Builder()
                        .url("${SecurityUtils.baseUrl}/api/auth.php?action=verify_otp_only")
                        .post(builder.build())
                        .build()
                    val responseString = withContext(Dispatchers.IO) {
                        // A missing body becomes "{}", so optBoolean yields false and the failure
                        // branch runs with an empty message.
                        activity.client.newCall(request).execute().body?.string() ?: "{}"
                    }
                    val resJson = JSONObject(responseString)
                    if (resJson.optBoolean("success", false)) {
                        otpVerified.element = true
                        tilOtp.boxStrokeWidth = 4
                        tilOtp.boxStrokeColor = Color.parseColor("#10B981")
                        etOtp.isEnabled = false
                        timer.element?.cancel()
                        // The short pause lets the success border show before the dialog closes.
                        delay(800)
                        dialog.dismiss()
                        activity.skipSecurity = true
                        activity.isSignupStep2 = true
                        activity.handleSubmit()
                    } else {
                        etOtp.isEnabled = true
                        tilOtp.boxStrokeWidth = 4
                        tilOtp.boxStrokeColor = Color.parseColor("#EF4444")
                        Toast.makeText(activity, resJson.optString("message"), Toast.LENGTH_LONG).show()
                        if (resJson.optString("message").contains("Maximum attempts")) {
                            // The field stays locked after the attempt limit, overriding the
                            // re-enable above.
                            etOtp.isEnabled = false
                        }
                    }
                } catch (e: Exception) {
                    // This is also reached when the reply is not valid JSON.
                    etOtp.isEnabled = true
                    Toast.makeText(activity, "Network error verifying OTP.", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Any length other than six, such as after deleting a digit, clears the border.
            tilOtp.boxStrokeWidth = 0
        }
    }
}
