package com.rensavan.app

import okhttp3.Request

private suspend fun fetchDebugBody(activity: PlayerActivity, debugUrl: String): String {
    // Blocking call; a null body becomes an empty JSON object.
    return activity.client.newCall(Request.Builder().url(debugUrl).build()).execute().body?.string() ?: "{}"
}
