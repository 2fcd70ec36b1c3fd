/*
 * Executes the request on the activity's client and returns the body text, or "{}" when there is
 * none.
 */
package com.rensavan.app

import okhttp3.Request

class OtpResetBodyFetcher(
    private val activity: AuthActivity,
    private val request: Request
) {
    suspend operator fun invoke(): String {
        return activity.client.newCall(request).execute().body?.string() ?: "{}"
    }
}
