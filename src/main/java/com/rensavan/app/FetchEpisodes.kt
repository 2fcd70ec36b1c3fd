/*
 * Returns a URL's response body as text, or "{}" when it has none.
 */
package com.rensavan.app

import okhttp3.Request

internal suspend fun MovieDetailActivity.fetchEpisodes(url: String): String =
    client.newCall(Request.Builder().url(url).build()).execute().body?.string() ?: "{}"
