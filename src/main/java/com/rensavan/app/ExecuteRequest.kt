/*
 * Runs a request synchronously on the activity's client, blocking the calling thread.
 */
package com.rensavan.app

import okhttp3.Request
import okhttp3.Response

fun MovieDetailActivity.executeRequest(request: Request): Response {
    return client.newCall(request).execute()
}
