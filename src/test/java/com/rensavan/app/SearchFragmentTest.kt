/*
 * Drives the search fragment under Robolectric against a BackendStub that serves
 * stubs/catalog.json plus two added titles. It covers trending tabs and paging, typed search with
 * local and server results, the Hindi and adult filters, recent-search chips, and opening a detail
 * screen. Each test's setup clears GlobalCatalogManager's two maps by reflection, sets the
 * rensavan.base_url property to the stub, opens the search tab and waits for ten trending rows.
 * Server answers arrive off the main thread, so checks go through idleUntil. The small helpers
 * read the fragment's views, the adapter's ids and the stub's logged requests.
 */
package com.rensavan.app

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.rensavan.stub.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/** The stand-in's catalog plus an adult title and one whose list record has a blank description. */
fun catalogWithExtras(): File {
    // The path is relative to the working directory. The two new records are appended after the
    // existing items, so they come last in the served list.
    val root = JSONObject(File("stubs/catalog.json").readText())
    // m191's introduction is the exact text the search test later waits to see in that row.
    root.getJSONArray("items")
        .put(JSONObject("""{"subjectId":"m190","title":"Velvet Hour","genre":"Adult,Drama","introduction":"Late.","subjectType":1,"hot":2}"""))
        .put(JSONObject("""{"subjectId":"m191","title":"Quiet Harbor Lights","genre":"Drama","description":"","introduction":"A keeper finds a letter.","subjectType":1,"hot":1}"""))
    // A new copy is made for each test, because JUnit builds a new instance per test and the stub
    // field calls this function.
    return File.createTempFile("catalog", ".json").apply { writeText(root.toString()); deleteOnExit() }
}

/** Idles the main looper (100 ms of clock a step) until [cond] holds, for up to 30 s. */
fun idleUntil(what: String, cond: () -> Boolean) {
    // At most 300 rounds. Each round advances the looper clock by 100 ms and then sleeps 100 ms of
    // real time.
    repeat(300) {
        // Runs main-looper tasks that fall due within the next 100 ms of Robolectric's clock, such
        // as delayed searches. The real sleep below gives background network threads time to post
        // their results.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        if (cond()) return
        Thread.sleep(100)
    }
    // Reached only when all 300 checks have failed.
    throw AssertionError("timed out waiting for $what")
}

@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {
    /**
     * Started in launch and stopped in stop, so each test gets its own server and request log.
     */
    private val stub = BackendStub(catalogWithExtras())
    private lateinit var root: View
    /**
     * Uses the same preferences file name as StandIn's prefs(). A getter, so it always reads the
     * current application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before
    fun launch() {
        // GlobalCatalogManager lives as long as the JVM: each test starts from an empty catalog, as the app does.
        for (name in listOf("catalog", "searchCache")) {
            (GlobalCatalogManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(GlobalCatalogManager) as MutableMap<*, *>).clear()
        }
        // Set before the tab opens so that every request the fragment makes lands in
        // stub.requests.
        System.setProperty("rensavan.base_url", stub.start())
        root = openTab(R.id.nav_btn_search).get().supportFragmentManager.findFragmentByTag("search")!!.requireView()
        // The tests compare against this count of 10 again after clearing the query.
        idleUntil("trending") { ids().size == 10 }
    }

    @After
    fun stop() {
        stub.stop()
    }

    private fun <T : View> v(id: Int): T = root.findViewById(id)
    private fun list() = v<RecyclerView>(R.id.rv_search_results)
    /**
     * Reads SeeAllAdapter's own list, so it needs no layout and returns every row, not only the
     * visible ones.
     */
    private fun ids() = (list().adapter as SeeAllAdapter).getMovies().map { it.id }
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * setText fires the field's text watchers, and that alone starts a search; submitting is done
     * separately through onEditorAction.
     */
    private fun type(text: String) = v<EditText>(R.id.et_search).setText(text)
    /**
     * A substring match over every logged request, so a fragment like "keyword=orchard" matches a
     * full query string.
     */
    private fun asked(part: String) = stub.requests.any { it.contains(part) }

    @Test
    fun trendingTabsReplaceTheListAndScrollingLoadsTheNextPage() {
        assertEquals(listOf("m107", "m101", "m103"), ids().take(3))
        // Gives the list a real size so scrollBy can move it and reach the end that asks for the
        // next page.
        list().measure(0, 0); list().layout(0, 0, 480, 800)
        list().scrollBy(0, 100_000)
        // Page 2 holds m105, m112 [Hindi], m108, m190 (Adult), m191: the two filtered titles are dropped.
        idleUntil("page 2") { ids().size == 13 }
        assertTrue(asked("action=filter&tabId=2&sort=Hottest&page=2"))
        assertEquals(listOf("m105", "m108", "m191"), ids().takeLast(3))

        // The series tab replaces the rows outright; the expected list holds only s-prefixed ids.
        v<TabLayout>(R.id.tabs_categories).getTabAt(1)!!.select()
        idleUntil("series tab") { ids() == listOf("s203", "s201", "s202") }
    }

    @Test
    fun typedSearchShowsLoadingThenLocalHitsThenServerResultsFilledAndCached() {
        // This title exists only in the in-memory catalog, so it can match only through the local
        // search.
        GlobalCatalogManager.addMovie(Movie("loc1", "Ghost Orchard", ""))
        type("orchard")
        // Checked before any idle, so the loading state must be set the moment the text changes.
        assertTrue(shown(R.id.search_loading_container))
        assertEquals("Searching for \"orchard\"...", v<TextView>(R.id.tv_search_loading).text.toString())
        assertTrue(!shown(R.id.layout_recommendations))
        // The server knows no orchard: the local hit stays and no empty state shows.
        idleUntil("server answer") { asked("keyword=orchard") }
        // Both conditions are needed: the local id alone could appear while the loading view is
        // still showing.
        idleUntil("local hit") { ids() == listOf("loc1") && !shown(R.id.search_loading_container) }
        assertTrue(!shown(R.id.search_empty_container))

        // Records the positions the adapter reports as partly changed with the "PAYLOAD_DESC"
        // payload.
        val refreshed = mutableListOf<Int>()
        list().adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(start: Int, count: Int, payload: Any?) { if (payload == "PAYLOAD_DESC") refreshed += start }
        })
        type("harbor")
        // The three server hits replace the earlier local hit, so the count alone marks the new
        // answer.
        idleUntil("server results") { ids().size == 3 }
        assertEquals(setOf("s201", "ug_304", "m191"), ids().toSet())
        // The cache is read under "Harbor" although "harbor" was typed. The stored ids must match
        // the shown list in order.
        assertEquals(ids(), GlobalCatalogManager.getCachedSearch("Harbor")!!.map { it.id })
        // m191's list record has a blank description: the detail request fills the row.
        idleUntil("description") { asked("action=detail&subjectId=m191") && descOf("m191") == "A keeper finds a letter." }
        // The refresh must target m191's current position, not just any row.
        idleUntil("row refresh") { refreshed.contains(ids().indexOf("m191")) }

        // An empty query brings back the recommendations and the ten trending rows, checked
        // straight after.
        type("")
        assertTrue(shown(R.id.layout_recommendations))
        assertEquals(10, ids().size)
    }

    private fun descOf(id: String): String? {
        val pos = (list().adapter as SeeAllAdapter).findMovieIndex(id)
        // A 4000 px tall layout binds enough rows for pos to have a view holder. Without one the
        // function returns null.
        list().measure(0, 0); list().layout(0, 0, 480, 4000)
        return list().findViewHolderForAdapterPosition(pos)?.itemView?.findViewById<TextView>(R.id.movie_desc)?.text?.toString()
    }

    @Test
    fun searchDropsHindiAndAdultTitlesUnlessAllowedAndShowsTheEmptyState() {
        type("monsoon")
        // The request proves the query reached the server. The empty view proves its whole answer
        // was filtered out.
        idleUntil("empty state") { asked("keyword=monsoon") && shown(R.id.search_empty_container) }
        type("velvet")
        idleUntil("empty state") { asked("keyword=velvet") && shown(R.id.search_empty_container) }
        // commit writes synchronously, so the next search already sees adult titles allowed.
        prefs.edit().putBoolean("pref_allow_adult", true).commit()
        // A different text is typed so a new search runs under the new setting.
        type("velvet hour")
        idleUntil("adult title") { ids() == listOf("m190") }
        assertTrue(!shown(R.id.search_empty_container))
    }

    @Test
    fun submittedSearchBecomesARecentChipThatSearchesAgainUntilCleared() {
        val chips = v<ChipGroup>(R.id.cg_recent_searches)
        // Fresh preferences hold no recent searches, so the section starts hidden.
        assertTrue(!shown(R.id.layout_recent_searches))
        type("skyline")
        // The keyboard search action is what submits the query. The next lines check it was stored
        // as "recent_searches".
        v<EditText>(R.id.et_search).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idleUntil("results") { ids() == listOf("m101", "ug_301") }
        assertEquals("skyline", prefs.getString("recent_searches", null))
        assertTrue(shown(R.id.layout_recent_searches))

        // Clearing the field first makes the chip's click visible as the text coming back.
        type("")
        chips.getChildAt(0).performClick()
        assertEquals("skyline", v<EditText>(R.id.et_search).text.toString())
        idleUntil("chip results") { ids() == listOf("m101", "ug_301") }

        // A trending chip types its genre, which searches after the delay.
        v<ChipGroup>(R.id.cg_trending).getChildAt(0).performClick()
        idleUntil("genre results") { asked("keyword=Action") && ids().contains("m113") }

        // Clearing history both hides the section and removes the preference key.
        v<View>(R.id.btn_clear_history).performClick()
        assertTrue(!shown(R.id.layout_recent_searches))
        assertEquals(null, prefs.getString("recent_searches", null))
    }

    @Test
    fun tappingAResultOpensTheDetailWithItsExtras() {
        type("ronin")
        idleUntil("result") { ids() == listOf("s203") }
        // The holder at position 0 exists only after a layout.
        list().measure(0, 0); list().layout(0, 0, 480, 800)
        list().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, started.component!!.className)
        assertEquals("s203", started.getStringExtra("movie_id"))
        assertEquals("Ronin Academy", started.getStringExtra("movie_title"))
        // The series flag is true because s203 comes from the series tab's list.
        assertTrue(started.getBooleanExtra("movie_series", false))
    }
}
