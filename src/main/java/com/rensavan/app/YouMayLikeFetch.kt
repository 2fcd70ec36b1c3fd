/*
 * Fetches the You May Like response as raw text from the given URL.
 */
package com.rensavan.app

internal suspend fun HomeFragment.fetchYouMayLikeBody(apiUrl: String): String = fetchRaw(apiUrl)
