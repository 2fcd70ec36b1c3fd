/*
 * Loads one page of the "you may like" feed for the current category and appends its well-rated
 * items as a new section. The category and page counter choose the request URL. The HTTP call runs
 * blocking on the IO dispatcher, and the parsed items are filtered before being handed to
 * appendYouMayLikeSection on the main thread. resetYouMayLikeLoading runs in finally, whether the
 * request succeeds or throws.
 */
package com.rensavan.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

private suspend fun HomeFragment.loadYouMayLikeInfinite() {
            try {
                // Movies use tab 2, series tab 1; other categories alternate by page
                val typeId = if (currentCategory == "movies" || (currentCategory != "series" && youMayLikePage % 2 == 1)) 2 else 1
                // Every third page (0, 3, 6…) asks for Hottest and the rest ask for Rating, so
                // sorting varies as the user scrolls.
                val sort = if (youMayLikePage % 3 == 0) "Hottest" else "Rating"

                // The kids category uses its own action and ignores typeId and the anime genre.
                val url = if (currentCategory == "kids") {
                    buildString {
                        append(BASE_URL)
                        append("mobile_proxy_v2.php?action=kids&sort=")
                        append(sort)
                        append("&page=")
                        append(youMayLikePage)
                    }
                } else {
                    buildString {
                        append(BASE_URL)
                        append("mobile_proxy_v2.php?action=filter&tabId=")
                        append(typeId)
                        append("&sort=")
                        append(sort)
                        if (currentCategory == "anime") append("&genre=Anime")
                        append("&page=")
                        append(youMayLikePage)
                    }
                }
                // A missing body becomes "{}", so parsing sees an empty object instead of failing.
                val raw = withContext(Dispatchers.IO) {
                    val req = Request.Builder().url(url)
                        .header("User-Agent", USER_AGENT)
                        .header("Accept", MOBILE_ACCEPT)
                        .build()
                    client.newCall(req).execute().use { response ->
                        response.body?.string() ?: "{}"
                    }
                }

                val json = JSONObject(raw)
                // A response without "data" falls back to an empty object rather than throwing.
                val data = json.optJSONObject("data") ?: JSONObject()
                val allItems = extractItems(data)

                val goodItems = allItems.filter {
                    // A rating that is missing or unparseable counts as 7 and is kept: "4.2" is
                    // dropped, while "N/A" passes.
                    val rating = it.rating.toFloatOrNull() ?: 7f
                    rating >= 5f || it.rating.isEmpty()
                }

                withContext(Dispatchers.Main) {
                    this@loadYouMayLikeInfinite.appendYouMayLikeSection(goodItems, url)
                }
            } catch (e: Exception) { e.printStackTrace() } finally {
                // Because this sits in finally, the loading reset happens even when the request or
                // JSON parsing throws.
                withContext(Dispatchers.Main) {
                    this@loadYouMayLikeInfinite.resetYouMayLikeLoading()
                }
            }

}
