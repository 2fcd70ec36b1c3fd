/*
 * Fetches page 1 of the movie and series home tabs at the same time on the IO dispatcher and
 * returns both raw responses as a pair.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun HomeFragment.fetchFeedPair(base: String): Pair<String, String> = coroutineScope {
    val moviesDef = async(Dispatchers.IO) { fetchRaw("$base?action=home&tabId=2&page=1") }
    val seriesDef = async(Dispatchers.IO) { fetchRaw("$base?action=home&tabId=1&page=1") }
    // If either fetch fails, coroutineScope cancels the other and rethrows.
    Pair(moviesDef.await(), seriesDef.await())
}
