package com.rensavan.app

import com.google.android.material.textfield.TextInputLayout

/**
 * Requests a fresh OTP for the email and, on the main thread, confirms with a toast and clears the
 * field border; a network failure shows a toast instead.
 */
suspend fun AuthActivity.sendOtpCode(email: String, tilOtp: TextInputLayout) {
    try {
        val cBuilder = okhttp3.FormBody.Builder().add("email", email)
        val cReq = okhttp3.Request.Builder()
            .url("${SecurityUtils.baseUrl}/api/auth.php?action=send_otp")
            .post(cBuilder.build())
            .build()
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // The response is closed unread and unchecked, so the
            // toast appears for any HTTP status.
            client.newCall(cReq).execute().close()
        }
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            android.widget.Toast.makeText(this@sendOtpCode, "A new code has been sent", android.widget.Toast.LENGTH_SHORT).show()
            tilOtp.boxStrokeWidth = 0
        }
    } catch (e: Exception) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            android.widget.Toast.makeText(this@sendOtpCode, "Network error. Please try again.", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
