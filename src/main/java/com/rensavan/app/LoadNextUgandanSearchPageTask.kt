/*
 * Loads the next page of Ugandan search results from the proxy, querying only the longest word. It
 * keeps just the items that match every query term and hands them to the fragment on the main
 * thread.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URLEncoder

internal suspend fun HomeFragment.loadNextUgandanSearchPageTask() {
    var results: List<Movie> = emptyList()
    try {
        val terms = currentUgandanSearchQuery.split("\\s+".toRegex())
        // Only the longest word is sent to the server. For example, "kung fu hustle" sends
        // "hustle", and the other terms are applied by the local filter below.
        val coreWord = terms.maxByOrNull { it.length } ?: currentUgandanSearchQuery
        val encQuery = URLEncoder.encode(coreWord, "UTF-8")
        val url = "${BASE_URL}mobile_proxy_v2.php?action=ug_search&keyword=$encQuery&page=$currentUgandanSearchPage"
        val root = JSONObject(fetchRaw(url))
        if (root.optInt("code", 1) == 0) {
            val dataObj = root.optJSONObject("data")
            val nextMovies = parseMovieList(dataObj?.optJSONArray("items"))
            // A page with any items counts as more pages remaining, even if the filter then drops
            // all of them.
            hasMoreUgandanSearchPages = nextMovies.isNotEmpty()
            results = nextMovies.filter { m -> terms.all { t -> m.title.lowercase().contains(t) || m.vjName.lowercase().contains(t) || m.year.contains(t) || m.genre.lowercase().contains(t) } }
        }
    } catch (e: Exception) {
        hasMoreUgandanSearchPages = false
    } finally {
        // This flag is cleared on both success and failure so the next page can be requested.
        isFetchingUgandanSearch = false
    }
    if (results.isNotEmpty()) {
        withContext(Dispatchers.Main) { addUgandanSearchResults(results) }
    }
}
