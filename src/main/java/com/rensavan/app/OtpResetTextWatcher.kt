/*
 * Watches the OTP field and, once it holds exactly six characters, disables it and launches a
 * verification coroutine on the activity's scope. The shared otpVerified flag stops further checks
 * after a success.
 */
package com.rensavan.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

class OtpResetTextWatcher(
    private val otpVerified: Ref.BooleanRef,
    private val etOtp: TextView,
    private val activity: AuthActivity,
    private val tilOtp: TextInputLayout,
    private val email: String,
    private val tvTimer: TextView,
    private val layoutNewPass: View
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        if (otpVerified.element) {
            return
        }
        // Any other length, such as 5 or 7, clears the outline so the colour from an earlier check
        // disappears.
        if (s == null || s.length != 6) {
            tilOtp.boxStrokeWidth = 0
            return
        }

        // Disabling first stops further edits from starting another request. OtpVerifyCoroutine
        // re-enables the field on failure.
        etOtp.isEnabled = false

        // The Editable itself is passed and is read only when the form body is built.
        activity.scope.launch {
            OtpVerifyCoroutine(
                email,
                s,
                otpVerified,
                tilOtp,
                etOtp,
                tvTimer,
                layoutNewPass,
                activity
            ).invoke()
        }
    }
}
