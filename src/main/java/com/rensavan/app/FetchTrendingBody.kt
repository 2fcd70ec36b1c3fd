/*
 * Performs a blocking GET with the fragment's client and returns the body text, or "{}" if there
 * is none.
 */
package com.rensavan.app

import okhttp3.Request

internal fun fetchTrendingBody(fragment: SearchFragment, finalUrl: String): String {
    val request = Request.Builder().url(finalUrl).build()
    return fragment.client.newCall(request).execute().use { response ->
        response.body?.string() ?: "{}"
    }
}
