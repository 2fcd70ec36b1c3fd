/*
 * Checks the fuzzy text matching and the local catalogue search with its result cache as plain
 * JUnit tests.
 */
package com.rensavan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CatalogSearchTest {

    @Test
    fun fuzzyMatchAllowsOneEditUpToFiveCharsAndTwoAbove() {
        // A swapped pair of letters costs two edits, not one.
        assertEquals(2, levenshtein("matirx", "matrix"))
        assertTrue("the matrix".fuzzyContains("matirx"))
        assertTrue("heat wave".fuzzyContains("hext"))
        // "hxxt" is two edits from "heat", one more than a four-letter query allows. "cst" shows
        // that a three-letter query is refused even at one edit. "mtxrxx" is three edits from
        // "matrix", one past the two allowed at six letters.
        assertFalse("heat wave".fuzzyContains("hxxt"))
        assertFalse("cat".fuzzyContains("cst"))
        assertFalse("the matrix".fuzzyContains("mtxrxx"))
    }

    @Test
    fun localSearchRanksTitleOverDescriptionAndCachesHits() {
        GlobalCatalogManager.addMovies(listOf(
            Movie("r1", "Ranger Quest", "", description = "desert"),
            Movie("r2", "Desert Ranger", ""),
            Movie("r3", "Quiet Town", "", description = "a ranger returns"),
            Movie("", "Ranger Ghost", "")
        ))
        // The query is trimmed and matched without case. The title hits r1 and r2 come before r3,
        // found only in its description, and the movie with an empty id is left out.
        assertEquals(listOf("r1", "r2", "r3"), GlobalCatalogManager.searchLocal(" Ranger ").map { it.id })
        assertEquals(listOf("r1", "r2", "r3"), GlobalCatalogManager.getCachedSearch("ranger")!!.map { it.id })
        // A one-letter query returns nothing, and a search with no hits leaves no cache entry.
        assertEquals(emptyList<Movie>(), GlobalCatalogManager.searchLocal("r"))
        assertEquals(emptyList<Movie>(), GlobalCatalogManager.searchLocal("zzzz"))
        assertEquals(null, GlobalCatalogManager.getCachedSearch("zzzz"))
    }
}
