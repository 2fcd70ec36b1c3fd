/*
 * Counts down 30 seconds in one-second ticks, showing the time left, then turns the label into a
 * clickable resend prompt.
 */
package com.rensavan.app

import android.os.CountDownTimer

class OtpResendTimer(private val tvTimer: android.widget.TextView) : CountDownTimer(30000, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        val min = millisUntilFinished / 60000
        // For example, 25400 ms gives 0 min and 25 s.
        val sec = (millisUntilFinished % 60000) / 1000
        tvTimer.text = String.format("Resend code in %02d:%02d", min, sec)
    }
    override fun onFinish() {
        tvTimer.text = "Resend OTP"
        tvTimer.setTextColor(android.graphics.Color.parseColor("#00D2F5"))
        tvTimer.isClickable = true
    }
}
