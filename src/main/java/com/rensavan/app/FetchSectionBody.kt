/*
 * Returns the raw text fetched from the section definition's URL.
 */
package com.rensavan.app

internal suspend fun HomeFragment.fetchSectionBody(def: HomeFragment.SectionDef): String = fetchRaw(def.url)
