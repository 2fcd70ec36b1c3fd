/*
 * Drives the home screen inside MainActivity against a BackendStub started fresh for each test. It
 * checks the feed's section order, paging as the list scrolls, the hero's auto-scroll lifetime,
 * the series and Ugandan tabs, My List and the offline state. Most tests launch home, wait for
 * expected titles in a RecyclerView, then act on views and check what was shown, which tab or
 * activity opened and which requests the stub logged. Two tests put a HomeFeedAdapter alone in a
 * bare activity to see how it updates rows. The class runs on a tall screen so many sections lay
 * out at once; the paging and hero tests switch to a phone-sized one.
 */
package com.rensavan.app

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.rensavan.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class HomeFragmentTest {
    /**
     * The offline test replaces it with a stub restarted on the same port, so stop() shuts
     * whichever one is current.
     */
    private lateinit var stub: BackendStub

    @Before fun start() { stub = startStub() }
    @After fun stop() = stub.stop()

    /**
     * Matches a fragment anywhere in a logged request line, e.g. "vjname=Junior" inside a query
     * string.
     */
    private fun requested(part: String) = stub.requests.any { it.contains(part) }
    /**
     * The app's preferences file; the My List test writes the token here.
     */
    private fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Test
    fun homeTabShowsFeaturedHeroAndSectionsInOrder() {
        val (activity, _) = launchHome()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_home_feed)
        // Waits until at least six section titles are laid out, the number compared next.
        waitFor("five sections") { texts(rv, R.id.section_title).size >= 6 }
        assertEquals(listOf("Midnight Signal"), texts(rv, R.id.hero_title))
        assertEquals(listOf("Categories", "Trending", "Kids", "VJ Junior", "VJ Emmy", "VJ Jingo"),
            texts(rv, R.id.section_title).take(6))
        // Trending is the stand-in's series by heat; the chips are the VJ filters.
        assertEquals(listOf("Ronin Academy", "Harbor Watch", "Pixel Pals"),
            texts(rowWith(rv, R.id.section_title, "Trending")!!, R.id.card_title))
        // The first three chips are checked.
        assertEquals(listOf("All", "Junior", "Emmy"), texts(rv, R.id.tv_category).take(3))

        // The header's search opens MainActivity's search tab.
        activity.findViewById<View>(R.id.btn_search_top).performClick()
        // Applies the pending fragment change before the shown tab is read.
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals("search", activity.shownTab())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun scrollingToTheEndLoadsTheNextSectionsThenYouMayLike() {
        val (activity, _) = launchHome()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_home_feed)
        // On the short screen, only the first sections are requested at first: Junior is
        // requested, Kevo is not until the list scrolls.
        waitFor("first queued section") { requested("vjname=Junior") }
        assertFalse(requested("vjname=Kevo"))
        // Each poll scrolls to the end again, since further sections load only as the end is
        // reached.
        waitFor("the last queued section") { scrollToEnd(rv); requested("vjname=Kevo") }
        waitFor("You May Like") { scrollToEnd(rv); texts(rv, R.id.section_title).contains("You May Like") }
        waitFor("the end of the feed") { scrollToEnd(rv); texts(rv, R.id.section_title).contains(HomeFeedAdapter.END_MESSAGE) }
        // Reaching the end must also have requested page 2 of the Anime filter.
        assertTrue(requested("action=filter&genre=Anime&sort=Hottest&page=2"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun heroAutoScrollComesBackWithTheHeroAndEndsWithTheActivity() {
        val main = openTab()
        val rv = main.get().findViewById<RecyclerView>(R.id.rv_home_feed)
        waitFor("hero") { texts(rv, R.id.hero_title).isNotEmpty() }
        // The hero's view holder is kept so the test can show that the same instance returns after
        // scrolling away and back.
        val hero = rv.findViewHolderForAdapterPosition(0) as HomeFeedAdapter.HeroViewHolder
        // Off screen and back: the hero returns from the cache, not rebound, and still turns its pages.
        var past = 0
        // Scrolls 100 px at a time, adding up the distance, until the hero leaves the window.
        // Scrolling the same total back must reattach this holder.
        waitFor("hero off screen") { rv.scrollBy(0, 100); past += 100; !hero.itemView.isAttachedToWindow }
        rv.scrollBy(0, -past)
        assertTrue(hero.itemView.isAttachedToWindow)
        val page = hero.viewPager.currentItem
        // 4100 ms of virtual time turns the pager exactly one page.
        advance(4100)
        assertEquals(page + 1, hero.viewPager.currentItem)

        main.get().findViewById<View>(R.id.tab_ugandan).performClick()
        val ug = main.get().findViewById<RecyclerView>(R.id.rv_ugandan)
        waitFor("Ugandan hero") { texts(ug, R.id.hero_title).isNotEmpty() }
        // The Ugandan hero's job is captured before the activity is torn down.
        val ugJob = (ug.findViewHolderForAdapterPosition(0) as TopHeroAdapter.HeroViewHolder).scrollJob!!
        // After pause, stop and destroy, another 4100 ms must leave both auto-scroll jobs
        // inactive.
        main.pause().stop().destroy()
        advance(4100)
        assertFalse(hero.scrollJob!!.isActive || ugJob.isActive)
    }

    /** The feed adapter alone in a list, without hero; no item animations. */
    private fun bareFeed(): Pair<HomeFeedAdapter, RecyclerView> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The callbacks do nothing; only layout and updates are exercised.
        val feed = HomeFeedAdapter({}, {}, {}, { _, _, _ -> })
        // With no item animator, updates take effect at the next layout.
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); adapter = feed; itemAnimator = null }
        activity.setContentView(rv)
        return feed to rv
    }

    @Test
    fun droppingTheCategoriesRowKeepsTheSectionsInPlace() {
        val (feed, rv) = bareFeed()
        // Builds a categories row and three sections, then removes the categories row by passing
        // an empty list.
        feed.setCategories(listOf("All", "Junior"))
        for (t in listOf("A", "B", "C")) feed.addSection(t, "", listOf(Movie("m$t", "Film $t", "")))
        rv.rows()
        feed.setCategories(emptyList())
        rv.rows()
        // The sections keep their titles and order after the row above them goes.
        assertEquals(listOf("A", "B", "C"), texts(rv, R.id.section_title))
    }

    @Test
    fun appendingToTheLastRowKeepsItsScrollPosition() {
        val (feed, rv) = bareFeed()
        // The default animator is restored because this test checks that an animated append does
        // not move the row.
        rv.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        feed.addSection("Row", "", (1..20).map { Movie("m$it", "Film $it", "") })
        fun row() = rv.rows().last().findViewById<RecyclerView>(R.id.rv_section_row)
        // Scrolls the 20-card row 800 px to the right so the first visible card is past 0.
        row().scrollBy(800, 0)
        val first = (row().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        assertTrue(first > 0)
        feed.appendMoviesToLastSection(listOf(Movie("m21", "Film 21", "")))
        // advance(1000) lets the change animation finish.
        rv.rows(); advance(1000)
        assertEquals(21, row().adapter!!.itemCount)
        // The row has 21 cards and the same first visible card, so the inner list was updated
        // rather than rebound back to its start.
        assertEquals(first, (row().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
    }

    @Test
    fun seriesTabAsksForTabId1() {
        val (activity, _) = launchHome()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_home_feed)
        waitFor("home feed") { texts(rv, R.id.section_title).contains("VJ Junior") }
        // The series tab reloads the same feed list.
        activity.findViewById<View>(R.id.tab_series).performClick()
        waitFor("series feed") { texts(rv, R.id.section_title).contains("Trending TV") }
        assertFalse(texts(rv, R.id.section_title).contains("Kids"))
        // Both the home call and the filter call carry tabId=1.
        assertTrue(requested("action=home&tabId=1&page=1"))
        assertTrue(requested("action=filter&tabId=1&sort=Hottest&page=1"))
        assertEquals(listOf("Harbor Watch"), texts(rv, R.id.hero_title))
        assertEquals(listOf("Ronin Academy", "Harbor Watch", "Pixel Pals"),
            texts(rowWith(rv, R.id.section_title, "Trending TV")!!, R.id.card_title))
    }

    @Test
    fun myListOnTheHeroReachesTheServerOnlyWithAToken() {
        // createAccount returns the account's token.
        val token = stub.createAccount("viewer@rensavan.test")
        val (activity, _) = launchHome()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_home_feed)
        waitFor("hero") { texts(rv, R.id.hero_title).isNotEmpty() }
        val pager = rv.findViewById<ViewPager2>(R.id.hero_view_pager)
        // The hero pager's inner RecyclerView holds the view of the current page.
        val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
        page.findViewById<View>(R.id.hero_btn_list).performClick()
        // With no token saved, the click shows a toast and sends nothing: no add_to_list request
        // and no POST.
        assertEquals("Please login first", ShadowToast.getTextOfLatestToast())
        assertFalse(requested("add_to_list") || stub.requests.any { it.startsWith("POST") })

        // commit writes synchronously, so the next click on the same page finds the token.
        prefs().edit().putString("user_token", token).commit()
        page.findViewById<View>(R.id.hero_btn_list).performClick()
        waitFor("list entry") { stub.account("viewer@rensavan.test")!!.myList.isNotEmpty() }
        // The saved entry is the subject of the hero page on screen, m107.
        assertEquals("m107", stub.account("viewer@rensavan.test")!!.myList.single().optString("subjectId"))
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Added to My List" }
    }

    @Test
    fun tapOnACardStartsMovieDetailWithItsExtras() {
        val (activity, _) = launchHome()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_home_feed)
        waitFor("Trending row") { rowWith(rv, R.id.section_title, "Trending") != null }
        val row = rowWith(rv, R.id.section_title, "Trending")!!.findViewById<RecyclerView>(R.id.rv_section_row)
        row.getChildAt(0).performClick()
        // Lets 300 ms of posted work run before the started intent is read.
        advance(300)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, started.component!!.className)
        assertEquals("s203", started.getStringExtra("movie_id"))
        assertEquals("Ronin Academy", started.getStringExtra("movie_title"))
        assertEquals("2022", started.getStringExtra("movie_year"))
        assertEquals("8.4", started.getStringExtra("movie_rating"))
        assertTrue(started.getBooleanExtra("movie_series", false))
        assertTrue(started.getStringExtra("movie_cover")!!.endsWith("/covers/s203.png"))
    }

    @Test
    fun ugandanTabGroupsTitlesIntoVjCarouselsAndSearchKeepsOnlyMatches() {
        val (activity, _) = launchHome()
        // Home must have requested its first section before the tab is switched.
        waitFor("home feed") { requested("vjname=Junior") }
        activity.findViewById<View>(R.id.tab_ugandan).performClick()
        val ug = activity.findViewById<RecyclerView>(R.id.rv_ugandan)
        waitFor("carousels") { texts(ug, R.id.section_title).contains("VJ Kevo") }
        assertEquals(listOf("Latest on RensaVan", "VJ Junior", "VJ Emmy", "VJ Jingo", "VJ Ice P", "VJ Kevo"),
            texts(ug, R.id.section_title).take(6))
        // Each VJ carousel holds only that VJ's titles; Junior has one.
        assertEquals(listOf("Skyline Pursuit"), texts(rowWith(ug, R.id.section_title, "VJ Junior")!!, R.id.card_title))
        assertEquals(listOf("Kampala Streets"), texts(ug, R.id.hero_title))
        assertEquals(listOf("All", "VJ Junior", "VJ Emmy", "VJ Jingo", "VJ Ice P", "VJ Kevo", "VJ Uncle T"),
            texts(ug, R.id.tv_filter_chip))

        // A misspelt word still finds the title locally; the server is asked for that word.
        activity.findViewById<EditText>(R.id.et_search_ugandan).setText("kampla")
        // 450 ms of virtual time passes after typing before the results are awaited.
        advance(450)
        // The results replace every carousel with a single Search Results section.
        waitFor("search results") { texts(ug, R.id.section_title) == listOf("Search Results") }
        assertEquals(listOf("Kampala Streets"), texts(ug, R.id.card_title))
        assertTrue(requested("action=ug_search&keyword=kampla&page=1"))
    }

    @Test
    fun nothingLoadedShowsTheOfflineStateAndRetryLoads() {
        val port = stub.baseUrl.substringAfter("127.0.0.1:").substringBefore("/").toInt()
        // The stub is stopped before launch so every first request fails.
        stub.stop()
        val (activity, _) = launchHome()
        val offline = activity.findViewById<View>(R.id.home_offline_layout)
        waitFor("offline state") { offline.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.home_loading).visibility)
        // Go to Downloads opens MainActivity's downloads tab; back returns home.
        activity.findViewById<View>(R.id.btn_go_to_downloads).performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals("downloads", activity.shownTab())
        // Back returns to the home tab.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.supportFragmentManager.executePendingTransactions()

        // Restarted on the same port so the app's base URL reaches it again, and assigned to stub
        // so that stop() closes it.
        stub = BackendStub().also { it.start(port) }
        activity.findViewById<View>(R.id.btn_retry_connection).performClick()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_home_feed)
        waitFor("feed after retry") { texts(rv, R.id.hero_title) == listOf("Midnight Signal") }
        // The offline view is hidden once the feed has loaded.
        assertEquals(View.GONE, offline.visibility)
    }
}
