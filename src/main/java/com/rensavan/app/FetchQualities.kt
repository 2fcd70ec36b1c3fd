/*
 * Blocking GET that returns the body text, or "{}" when it is missing.
 */
package com.rensavan.app

import okhttp3.Request

internal suspend fun MovieDetailActivity.fetchQualities(qualUrl: String): String =
    client.newCall(Request.Builder().url(qualUrl).build()).execute().body?.string() ?: "{}"
