/*
 * Blocking GET via the activity's client; a null body yields "{}".
 */
package com.rensavan.app

import okhttp3.Request

internal suspend fun MovieDetailActivity.fetchTrailerBody(url: String): String {
    val request = Request.Builder().url(url).build()
    return client.newCall(request).execute().body?.string() ?: "{}"
}
