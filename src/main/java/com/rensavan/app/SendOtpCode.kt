package com.rensavan.app

import android.widget.Toast
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request

/**
 * Requests a fresh OTP for the email and, on the main thread, confirms with a toast and clears the
 * field border; a network failure shows a toast instead.
 */
suspend fun AuthActivity.sendOtpCode(email: String, tilOtp: TextInputLayout) {
    // Exceptions from building the request are caught here too.
    try {
        val form = FormBody.Builder().add("email", email)
        val request = Request.Builder()
            .url("${SecurityUtils.baseUrl}/api/auth.php?action=send_otp")
            .post(form.build())
            .build()
        // execute() blocks, so it runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            // The response is closed unread and unchecked, so the
            // toast appears for any HTTP status.
            client.newCall(request).execute().close()
        }
        // Toasts and view changes need the main thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(this@sendOtpCode, "A new code has been sent", Toast.LENGTH_SHORT).show()
            // Clears the outline left by a previous wrong code.
            tilOtp.boxStrokeWidth = 0
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(this@sendOtpCode, "Network error. Please try again.", Toast.LENGTH_SHORT).show()
        }
    }
}
