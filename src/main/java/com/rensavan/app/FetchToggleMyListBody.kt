/*
 * Blocks on the request and returns its body, or "{}" when there is none.
 */
package com.rensavan.app

import okhttp3.Request

fun HomeFragment.fetchToggleMyListBody(request: Request): String {
            val response = client.newCall(request).execute()
            return response.body?.string() ?: "{}"
        }
