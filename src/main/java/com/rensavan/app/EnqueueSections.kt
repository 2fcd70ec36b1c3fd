/*
 * Appends section definitions to the home queue, then loads the next section.
 */
package com.rensavan.app

fun HomeFragment.enqueueSections(sectionDefs: List<HomeFragment.SectionDef>) {
        if (!isAdded) return
        homeSectionQueue.addAll(sectionDefs)
        loadNextHomeSection()
    }
