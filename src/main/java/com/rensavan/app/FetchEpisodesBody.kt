/*
 * Fetches a URL through the activity's client, blocking the calling thread, and returns the body
 * text, or "{}" when there is no body.
 */
package com.rensavan.app

import okhttp3.Request

suspend fun PlayerActivity.fetchEpisodesBody(url: String): String {
    val request = Request.Builder().url(url).build()
    val response = client.newCall(request).execute()
    return response.body?.string() ?: "{}"
}
