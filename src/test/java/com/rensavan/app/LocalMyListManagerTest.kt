package com.rensavan.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalMyListManagerTest {
    @Test
    fun toggleAddsThenRemovesAndListKeepsTheSummary() {
        val ctx = RuntimeEnvironment.getApplication()
        assertTrue(LocalMyListManager.toggleList(ctx, "s1", "Show", "http://c/s1.png", true, "VJ Emmy"))
        assertTrue(LocalMyListManager.toggleList(ctx, "m2", "Film", "", false, ""))
        val listed = LocalMyListManager.getList(ctx).first()
        assertEquals(Movie("s1", "Show", "http://c/s1.png", vjName = "VJ Emmy", isSeries = true), listed)
        assertFalse(LocalMyListManager.toggleList(ctx, "s1", "Show", "", true, ""))
        assertFalse(LocalMyListManager.isInList(ctx, "s1"))
        assertEquals(listOf("m2"), LocalMyListManager.getList(ctx).map { it.id })
    }
}
