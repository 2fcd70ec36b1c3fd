/*
 * Runs a blocking GET on the IO dispatcher and returns the response body text.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun SearchFragment.fetchSearchBody(url: String): String {
        return withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            // use closes the response; a null body yields "{}".
            client.newCall(request).execute().use { res ->
                res.body?.string() ?: "{}"
            }
        }
    }
