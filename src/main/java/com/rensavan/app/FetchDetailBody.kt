/*
 * Fetches the detail URL through the activity's client and returns its body text, or "{}" when
 * there is no body; an extension variant does the same.
 */
package com.rensavan.app

import okhttp3.Request

suspend fun fetchDetailBody(activity: PlayerActivity, detailUrl: String): String {
    return activity.client.newCall(Request.Builder().url(detailUrl).build()).execute().body?.string() ?: "{}"
}

@JvmName("fetchDetailBodyExt")
private suspend fun PlayerActivity.fetchDetailBody(detailUrl: String): String {
    val detailResponse = client.newCall(Request.Builder().url(detailUrl).build()).execute()
    return detailResponse.body?.string() ?: "{}"
}
