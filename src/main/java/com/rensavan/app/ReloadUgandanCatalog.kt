/*
 * Rebuilds the Ugandan list from its categories, then reloads the catalog with fetching enabled.
 */
package com.rensavan.app

private suspend fun HomeFragment.reloadUgandanCatalog() {
        ugandanAdapter.clear()
        ugandanAdapter.addCategories(ugandanVjs)
        loadUgandanCatalog(skipFetch = false)
    }
