/*
 * Blocking fetch of a response body as text; a missing body becomes "{}".
 */
package com.rensavan.app

import okhttp3.Request

fun MovieDetailActivity.fetchListStatus(request: Request): String {
    return client.newCall(request).execute().body?.string() ?: "{}"
}
