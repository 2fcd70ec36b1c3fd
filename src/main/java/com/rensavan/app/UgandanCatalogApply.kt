/*
 * Rebuilds the Ugandan catalog list from cached data: the VJ categories, a latest carousel with a
 * hero banner, the cached carousels, then an Other VJs section.
 */
package com.rensavan.app

import android.widget.EditText

internal suspend fun HomeFragment.applyUgandanCatalog() {
    if (!isAdded) return

    // Leave the list untouched while the search field holds text.
    val currentSearchText = view?.findViewById<EditText>(R.id.et_search_ugandan)?.text
    if (currentSearchText != null && currentSearchText.isNotEmpty()) {
        return
    }

    // Clearing first keeps repeated calls from duplicating rows.
    ugandanAdapter.clear()
    ugandanAdapter.addCategories(ugandanVjs)

    cachedUgandanLatest?.let { latest ->
        if (latest.size > 5) {
            ugandanHeroAdapter.updateHero(latest.take(5))
            ugandanAdapter.addCarousel("Latest on RensaVan", "${BASE_URL}mobile_proxy_v2.php?action=ug_latest", latest)
        } else {
            ugandanHeroAdapter.updateHero(emptyList())
            ugandanAdapter.addCarousel("Latest on RensaVan", "${BASE_URL}mobile_proxy_v2.php?action=ug_latest", latest)
        }
    }
    
    cachedUgandanCarousels?.forEach { c -> ugandanAdapter.addCarousel(c.first, c.second, c.third) }
    cachedUgandanOthers?.let { others -> if (others.isNotEmpty()) ugandanAdapter.addSection("Other VJs", others) }
}
