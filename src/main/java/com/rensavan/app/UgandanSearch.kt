/*
 * Searches Ugandan movies by joining an in-memory match with one page of remote results, then
 * publishes the merged list on the main thread. Every whitespace-separated word must match the
 * title, VJ name, year or genre. Remote items go through the same all-words test, using plain
 * contains. isFetchingUgandanSearch is set during the remote call, and hasMoreUgandanSearchPages
 * records whether that page returned anything.
 */
package com.rensavan.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun HomeFragment.searchUgandan(query: String) {
        val words = query.split("\\s+".toRegex())
        val localResults = allUgandanMovies.filter { m ->
            words.all { w ->
                m.title.lowercase().fuzzyContains(w) ||
                m.vjName.lowercase().fuzzyContains(w) ||
                m.year.contains(w) ||
                m.genre.lowercase().fuzzyContains(w)
            }
        }
        var remoteResults = emptyList<Movie>()
        try {
            isFetchingUgandanSearch = true
            // The server gets only one keyword, so the longest word is sent: "tom and jerry" sends
            // "jerry".
            val longestWord = words.maxByOrNull { it.length } ?: query
            val enc = URLEncoder.encode(longestWord, "UTF-8")
            val url = "${BASE_URL}mobile_proxy_v2.php?action=ug_search&keyword=$enc&page=$currentUgandanSearchPage"
            val rawJson = fetchRaw(url)
            val json = JSONObject(rawJson)
            // The code defaults to 1, so only an explicit 0 counts as success. Otherwise
            // remoteResults stays empty and the paging flag is left unchanged.
            if (json.optInt("code", 1) == 0) {
                val items = json.optJSONObject("data")?.optJSONArray("items")
                val fetched = parseMovieList(items)
                // Filter the remote results too so they match all tokens
                remoteResults = fetched.filter { m ->
                    words.all { w ->
                        m.title.lowercase().contains(w) ||
                        m.vjName.lowercase().contains(w) ||
                        m.year.contains(w) ||
                        m.genre.lowercase().contains(w)
                    }
                }
                // This is based on the unfiltered page, so a page whose items were all filtered
                // out still reports more pages.
                hasMoreUgandanSearchPages = fetched.isNotEmpty()
            }
        } catch (e: Exception) {
            // Any failure stops further paging.
            hasMoreUgandanSearchPages = false
        } finally {
            isFetchingUgandanSearch = false
        }
        // Local results come first, so on a shared id distinctBy keeps the local movie.
        val merged = (localResults + remoteResults).distinctBy { it.id }
        withContext(Dispatchers.Main) {
            publishUgandanSearchResults(query, merged)
        }

}
