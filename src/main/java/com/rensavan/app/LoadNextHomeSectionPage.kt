package com.rensavan.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Loads the next page of the filtered home section and hands its items to the feed.
internal suspend fun HomeFragment.loadNextHomeSectionPage() {
    // With no further pages the load flag is still cleared, so a later scroll can trigger loading
    // again.
    if (!hasMorePages) {
        isLoadingSection = false
        return
    }
    // The page number advances before the request, so a failed load leaves it advanced and that
    // page is not retried.
    currentPage++
    val tabParam = if (currentCategory == "movies") "tabId=2" else "tabId=1"
    // The filter goes into a query string, so it is URL-encoded as UTF-8.
    val encoded = URLEncoder.encode(selectedMovieOrSeriesFilter, "UTF-8")
    val url = BASE_URL + "mobile_proxy_v2.php?action=filter&" + tabParam +
        "&vjname=" + encoded + "&page=" + currentPage
    try {
        val raw = withContext(Dispatchers.IO) { fetchRaw(url) }
        val items = extractItems(JSONObject(raw).optJSONObject("data") ?: JSONObject())
        withContext(Dispatchers.Main) { appendSectionItems(items) }
    } catch (e: Exception) {
        // A failed page load is ignored.
    } finally {
        // Cleared on success and on failure alike, so loading never stays blocked.
        isLoadingSection = false
    }
}
