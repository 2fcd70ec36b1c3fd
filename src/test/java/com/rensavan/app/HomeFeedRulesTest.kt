/*
 * Checks the filtering that HomeFragment.extractItems applies to a feed JSON on each category tab,
 * and its fallback to category lists when the feed has no items array.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE") // extractItems and currentCategory are internal to the app module

package com.rensavan.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFeedRulesTest {
    /**
     * Five items: one Drama, one bracket title with a single language, one with two languages, one
     * Adult and one plain.
     */
    private val data = JSONObject("""{"items":[
        {"subjectId":"a","title":"Lagos Nights","genre":"Drama"},
        {"subjectId":"b","title":"Monsoon [Hindi]","genre":"Romance"},
        {"subjectId":"c","title":"Monsoon [Hindi English]","genre":"Romance"},
        {"subjectId":"d","title":"After Dark","genre":"Adult"},
        {"subjectId":"e","title":"Skyline","genre":"Action"}]}""")

    private fun titles(category: String) =
        HomeFragment().apply { currentCategory = category }.extractItems(data).map { it.title }

    @Test
    fun extractItemsDropsDramaOnMoviesForeignBracketsOnMainTabsAndAdultEverywhere() {
        // On movies, Drama, "[Hindi]" and Adult are dropped. Series keeps Drama but drops
        // "[Hindi]" and Adult, and kids drops only Adult.
        assertEquals(listOf("Monsoon [Hindi English]", "Skyline"), titles("movies"))
        assertEquals(listOf("Lagos Nights", "Monsoon [Hindi English]", "Skyline"), titles("series"))
        assertEquals(listOf("Lagos Nights", "Monsoon [Hindi]", "Monsoon [Hindi English]", "Skyline"), titles("kids"))
        // Without an items array the categories' movies are merged.
        val cats = JSONObject("""{"categories":[{"movies":[{"subjectId":"x","title":"X"}]},{"items":[{"subjectId":"y","title":"Y"}]}]}""")
        // X comes from the first category's movies and Y from the second's items, kept in category
        // order.
        assertEquals(listOf("X", "Y"), HomeFragment().extractItems(cats).map { it.title })
    }
}
