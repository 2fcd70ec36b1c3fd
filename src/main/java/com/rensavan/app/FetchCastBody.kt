/*
 * Runs the request synchronously and returns its body text, or "{}" if absent.
 */
package com.rensavan.app

import okhttp3.Request

fun fetchCastBody(activity: MovieDetailActivity, req: Request): String =
    activity.client.newCall(req).execute().body?.string() ?: "{}"
