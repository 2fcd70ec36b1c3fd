/*
 * Executes the request on the activity's client and returns the body text, else "{}".
 */
package com.rensavan.app

import okhttp3.Request

suspend fun fetchBody(activity: PlayerActivity, reqBuilder: Request.Builder): String {
    return activity.client.newCall(reqBuilder.build()).execute().body?.string() ?: "{}"
}
