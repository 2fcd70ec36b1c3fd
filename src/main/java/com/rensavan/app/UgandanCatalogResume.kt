/*
 * Reloads the Ugandan catalog by calling loadUgandanCatalog with false.
 */
package com.rensavan.app

internal suspend fun HomeFragment.loadUgandanCatalogResume() {
    loadUgandanCatalog(false)
}
