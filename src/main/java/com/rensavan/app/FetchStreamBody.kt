/*
 * Fetches a URL with the activity's shared OkHttp client and returns the body text, or "{}" when
 * the response has no body.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MovieDetailActivity.fetchStreamBody(streamUrl: String): String {
    val streamReq = Request.Builder().url(streamUrl).build()
    // The blocking execute() runs on the IO dispatcher, so callers on the main thread are not held
    // up.
    return withContext(Dispatchers.IO) {
        val streamResponse = client.newCall(streamReq).execute()
        streamResponse.body?.string() ?: "{}"
    }
}

private suspend fun fetchStreamBody(activity: PlayerActivity, streamUrl: String): String {
    return activity.client.newCall(Request.Builder().url(streamUrl).build()).execute().body?.string() ?: "{}"
}
