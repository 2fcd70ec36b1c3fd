/*
 * Executes the given request on the IO dispatcher and returns the body text, or "{}" if the
 * response has none.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun MovieDetailActivity.fetchListBody(req: Request): String {
    return withContext(Dispatchers.IO) {
        val resp = client.newCall(req).execute()
        resp.body?.string() ?: "{}"
    }
}
