package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MovieDetailActivity.fetchDebugBody(debugUrl: String): String {
    // A malformed URL throws here, on the calling thread, before the IO switch.
    val debugReq = Request.Builder().url(debugUrl).build()
    val debugBodyStr = withContext(Dispatchers.IO) {
        val debugResponse = client.newCall(debugReq).execute()
        // The HTTP status is not checked; a null body falls back to "{}".
        debugResponse.body?.string() ?: "{}"
    }
    
    return debugBodyStr
}

private suspend fun fetchDebugBody(activity: PlayerActivity, debugUrl: String): String {
    // Blocking call; a null body becomes an empty JSON object.
    return activity.client.newCall(Request.Builder().url(debugUrl).build()).execute().body?.string() ?: "{}"
}
