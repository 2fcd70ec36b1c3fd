package com.rensavan.app

import okhttp3.Request

/**
 * Runs the call on the IO dispatcher and returns "{}" when there is no body.
 */
suspend fun AuthActivity.fetchAuthBody(request: Request): String {
    return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        client.newCall(request).execute().body?.string() ?: "{}"
    }
}
