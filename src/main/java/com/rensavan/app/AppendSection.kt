/*
 * Appends a loaded section to the home feed while the fragment is attached.
 */
package com.rensavan.app

internal fun HomeFragment.appendSection(items: List<Movie>, def: HomeFragment.SectionDef) {
    if (!isAdded) return
    if (items.isNotEmpty()) {
        homeFeedAdapter.addSection(def.title, def.url, items, def.isGridMode, def.filterKeyword)
    }
    // Advances even when items are empty, so empty sections are skipped.
    homeSectionIndex++
}
