/*
 * Runs an OkHttp request off the main thread and returns its body text, "{}" when bodiless.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun AuthActivity.fetchAuthBody(request: Request): String {
    return withContext(Dispatchers.IO) {
        client.newCall(request).execute().body?.string() ?: "{}"
    }
}
