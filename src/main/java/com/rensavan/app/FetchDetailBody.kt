package com.rensavan.app

import okhttp3.Request

suspend fun fetchDetailBody(activity: PlayerActivity, detailUrl: String): String {
    // Blocking call; a null body becomes an empty JSON object.
    return activity.client.newCall(Request.Builder().url(detailUrl).build()).execute().body?.string() ?: "{}"
}
