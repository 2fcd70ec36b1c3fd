package com.rensavan.app

import android.graphics.Color
import android.os.CountDownTimer
import android.widget.TextView

/**
 * A 30 second countdown with one tick per second.
 */
class OtpResendTimer(private val tvTimer: TextView) : CountDownTimer(30000, 1000) {
    override fun onTick(millisUntilFinished: Long) {
        // Example: 25000 ms left gives 0 minutes and 25 seconds, shown as 00:25.
        val mins = millisUntilFinished / 60000
        val secs = (millisUntilFinished % 60000) / 1000
        tvTimer.text = String.format("Resend code in %02d:%02d", mins, secs)
    }

    override fun onFinish() {
        tvTimer.text = "Resend OTP"
        tvTimer.setTextColor(Color.parseColor("#00D2F5"))
        // The resend label only becomes clickable once the countdown has finished.
        tvTimer.isClickable = true
    }
}
