package com.rensavan.app

import okhttp3.Request

/**
 * Blocking call despite suspend; callers must run it off the main thread. A missing body yields
 * "{}".
 */
private suspend fun PlayerActivity.fetchDetailBody(detailUrl: String): String {
    val detailResponse = client.newCall(Request.Builder().url(detailUrl).build()).execute()
    return detailResponse.body?.string() ?: "{}"
}
