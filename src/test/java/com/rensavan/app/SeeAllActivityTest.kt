/*
 * Tests SeeAllActivity's paging against BackendStub, counting adapter items after the activity's
 * drama filter. One test reaches it through the home feed's Trending Movies "see all" button. The
 * other starts it directly with a custom proxy route whose pages shrink to nothing after
 * filtering. Both grow the list by scrolling inside waitFor polls, because pages load on real
 * threads.
 */
package com.rensavan.app

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.stub.BackendStub
import com.rensavan.stub.PROXY
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SeeAllActivityTest {
    private lateinit var stub: BackendStub

    @Before fun start() { stub = startStub() }
    @After fun stop() = stub.stop()

    @Test
    fun seeAllFromASectionPagesUntilHasMoreIsFalse() {
        val (home, _) = launchHome()
        // The Junior request marks the home feed as loading before the movies tab is picked.
        waitFor("home feed") { stub.requests.any { it.contains("vjname=Junior") } }
        home.findViewById<View>(R.id.tab_movies).performClick()
        val feed = home.findViewById<RecyclerView>(R.id.rv_home_feed)
        // Elvis binds tighter than !=, so this is true only once rowWith finds the row. Until then
        // each poll scrolls 100 px and yields null.
        waitFor("Trending Movies") { rowWith(feed, R.id.section_title, "Trending Movies") ?: feed.scrollBy(0, 100).let { null } != null }
        rowWith(feed, R.id.section_title, "Trending Movies")!!.findViewById<View>(R.id.btn_see_all).performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(SeeAllActivity::class.java.name, intent.component!!.className)

        // Built from the captured intent, so the extras set by the home screen reach the activity.
        val activity = Robolectric.buildActivity(SeeAllActivity::class.java, intent).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_see_all)
        // Page 1 holds 10 films; the two dramas are left out on the movies tab.
        waitFor("page 1") { rv.adapter!!.itemCount == 8 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.shimmer_view_container).visibility)
        // Worked count: 8 rows from page 1 plus 2 from page 2 gives 10.
        waitFor("page 2") { rv.scrollBy(0, 5000); rv.adapter!!.itemCount == 10 }
        // More scrolls after the last page must not ask for a third page, since the next check
        // allows exactly two.
        repeat(5) { rv.scrollBy(0, 5000); advance(50) }
        // Only requests carrying limit= are kept, so other requests with the same filter are not
        // counted.
        val pages = stub.requests.filter { it.contains("action=filter&tabId=2&sort=Hottest&page=") && it.contains("limit=") }
        assertEquals(listOf("page=1&limit=10", "page=2&limit=10"), pages.map { it.substringAfter("Hottest&") })
        assertFalse(texts(rv, R.id.movie_title).any { it.contains("Lagos Nights") })
    }

    @Test
    fun pagingGoesOnPastPagesTheLocalFiltersThinOrEmpty() {
        // Page 1: ten films, one a drama, no hasMore; page 2: ten dramas, hasMore; page 3: five films, the last.
        stub.route(PROXY, "pages") { r ->
            val page = r.int("page", 1)
            val items = (1..(if (page == 3) 5 else 10)).map {
                // && binds tighter than ||, so Drama covers all of page 2 and only the first item
                // of page 1.
                val genre = if (page == 2 || page == 1 && it == 1) "Drama" else "Action"
                JSONObject().put("subjectId", "p$page-$it").put("title", "Film $page-$it").put("genre", genre).put("introduction", "-")
            }
            stub.ok(JSONObject().put("items", JSONArray(items)).apply { if (page == 2) put("hasMore", true) })
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), SeeAllActivity::class.java)
            .putExtra("category_url", "${stub.baseUrl}/mobile_proxy_v2.php?action=pages").putExtra("exclude_drama", true)
            .putExtra("hero_banner_url", "${stub.baseUrl}/covers/m101.png")
        val rv = Robolectric.buildActivity(SeeAllActivity::class.java, intent).setup().get().findViewById<RecyclerView>(R.id.rv_see_all)
        // Worked count: page 1 has 10 items minus 1 drama, giving 9.
        waitFor("page 1") { rv.adapter!!.itemCount == 9 }
        // Scrolling up 1 px and then down makes a real movement on every poll, even when the list
        // already sits at its bottom. Page 2 adds 0 rows and page 3 adds 5, so 9 + 0 + 5 = 14.
        waitFor("page 3") { rv.scrollBy(0, -1); rv.scrollBy(0, 5000); rv.adapter!!.itemCount == 14 }
    }
}
