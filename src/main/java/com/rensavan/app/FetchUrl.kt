/*
 * Fetches a URL's text by delegating entirely to fetchRaw.
 */
package com.rensavan.app

suspend fun HomeFragment.fetchUrl(url: String): String {
        return fetchRaw(url)
    }
