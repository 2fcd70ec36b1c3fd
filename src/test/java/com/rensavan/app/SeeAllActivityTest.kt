package com.rensavan.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeeAllActivityTest {
    private lateinit var stub: BackendStub

    @Before fun start() { stub = startStub() }
    @After fun stop() = stub.stop()

    @Test
    fun seeAllFromASectionPagesUntilHasMoreIsFalse() {
        val (home, _) = launchHome()
        waitFor("home feed") { stub.requests.any { it.contains("vjname=Junior") } }
        home.findViewById<View>(R.id.tab_movies).performClick()
        val feed = home.findViewById<RecyclerView>(R.id.rv_home_feed)
        waitFor("Trending Movies") { rowWith(feed, R.id.section_title, "Trending Movies") ?: feed.scrollBy(0, 100).let { null } != null }
        rowWith(feed, R.id.section_title, "Trending Movies")!!.findViewById<View>(R.id.btn_see_all).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SeeAllActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(SeeAllActivity::class.java, intent).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_see_all)
        // Page 1 holds 10 films; the two dramas are left out on the movies tab.
        waitFor("page 1") { rv.adapter!!.itemCount == 8 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.shimmer_view_container).visibility)
        waitFor("page 2") { rv.scrollBy(0, 5000); rv.adapter!!.itemCount == 10 }
        repeat(5) { rv.scrollBy(0, 5000); advance(50) }
        val pages = stub.requests.filter { it.contains("action=filter&tabId=2&sort=Hottest&page=") && it.contains("limit=") }
        assertEquals(listOf("page=1&limit=10", "page=2&limit=10"), pages.map { it.substringAfter("Hottest&") })
        assertFalse(texts(rv, R.id.movie_title).any { it.contains("Lagos Nights") })
    }
}
