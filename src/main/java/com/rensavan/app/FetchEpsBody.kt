/*
 * Runs a blocking GET and returns the body text, or "{}" when the body is null.
 */
package com.rensavan.app

import okhttp3.Request

private suspend fun PlayerActivity.fetchEpsBody(epsUrl: String): String {
    val epsResponse = client.newCall(Request.Builder().url(epsUrl).build()).execute()
    return epsResponse.body?.string() ?: "{}"
}
