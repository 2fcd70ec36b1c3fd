/*
 * Runs a blocking GET on the IO dispatcher for the URL currently held in the reference, returning
 * the body text, or "{}" when there is no body.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import kotlin.jvm.internal.Ref

suspend fun MovieDetailActivity.fetchDebugBodyFromRef(
    debugUrl: Ref.ObjectRef<String>
): String {
    val debugReq = Request.Builder().url(debugUrl.element).build()
    return withContext(Dispatchers.IO) {
        val debugResponse = client.newCall(debugReq).execute()
        debugResponse.body?.string() ?: "{}"
    }
}
