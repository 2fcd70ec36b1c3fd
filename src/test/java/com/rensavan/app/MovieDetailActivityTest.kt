package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.stub.BackendStub
import com.rensavan.stub.findTitle
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MovieDetailActivityTest {
    private lateinit var stub: BackendStub
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

    @Before
    fun start() {
        stub = BackendStub()
        System.setProperty("rensavan.base_url", stub.start())
    }

    @After
    fun stop() {
        System.clearProperty("rensavan.base_url")
        stub.stop()
    }

    /** Opens the detail of a catalogue title with the extras HomeFragment.openDetail sends for it. */
    private fun open(id: String, desc: String? = null): MovieDetailActivity {
        val m = stub.findTitle(id)!!.let { JSONObject(it.toString().replace("{base}", stub.baseUrl)) }
        val intent = Intent(app, MovieDetailActivity::class.java)
            .putExtra("movie_id", id).putExtra("movie_title", m.getString("title"))
            .putExtra("movie_cover", m.getString("cover")).putExtra("movie_desc", desc ?: m.getString("introduction"))
            .putExtra("movie_year", m.getString("releaseDate").take(4)).putExtra("movie_rating", m.getString("imdbRatingValue"))
            .putExtra("movie_vj", m.getString("vjname")).putExtra("movie_genre", m.getString("genre"))
            .putExtra("movie_premium", m.getInt("is_premium") == 1).putExtra("movie_series", m.getInt("subjectType") == 2)
        return Robolectric.buildActivity(MovieDetailActivity::class.java, intent).setup().get()
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun MovieDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MovieDetailActivity.rv(id: Int) = findViewById<RecyclerView>(id)

    @Test
    fun showsTheRecordWithDescriptionCastAndTrailerFromDetail() {
        val a = open("m101", desc = "")
        assertEquals("Skyline Pursuit", a.text(R.id.detail_title))
        assertEquals("2023", a.text(R.id.detail_date))
        assertEquals("★ 7.4", a.text(R.id.detail_rating_badge))
        assertEquals("Action" to "Adventure", a.text(R.id.pill_genre1) to a.text(R.id.pill_genre2))
        waitUntil("description from detail") { a.text(R.id.detail_desc).startsWith("A courier races") }
        waitUntil("quality badges") { a.findViewById<View>(R.id.detail_badge_2).visibility == View.VISIBLE }
        assertEquals("720P" to "1080P", a.text(R.id.detail_badge_1) to a.text(R.id.detail_badge_2))

        waitUntil("cast row") { a.rv(R.id.rv_cast).visibility == View.VISIBLE }
        assertEquals(3, a.rv(R.id.rv_cast).adapter!!.itemCount)
        a.rv(R.id.rv_cast).getChildAt(0).performClick()
        val seeAll = shadowOf(a).nextStartedActivity
        assertEquals(SeeAllActivity::class.java.name, seeAll.component!!.className)
        assertTrue(seeAll.getStringExtra("category_url")!!.endsWith("action=actor_search&name=Amara+Stone"))

        val pv = a.findViewById<PlayerView>(R.id.detail_trailer_player)
        waitUntil("trailer") { pv.player != null }
        val player = pv.player!!
        assertEquals("${stub.baseUrl}/media/m101_trailer.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(0f, player.volume)
        a.findViewById<View>(R.id.btn_trailer_mute).performClick()
        assertEquals(1f, player.volume)
    }

    @Test
    fun seriesShowsSeasonsAndTheSeasonPickerSwitchesEpisodes() {
        val a = open("s201")
        waitUntil("episodes") { a.rv(R.id.rv_episodes).adapter != null }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_episode_content).visibility)
        assertEquals("Season 01 ▼", a.text(R.id.btn_season_selector))
        assertEquals(3, a.rv(R.id.rv_episodes).adapter!!.itemCount)
        a.findViewById<View>(R.id.btn_season_selector).performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(2))
        assertEquals("Season 02 ▼", a.text(R.id.btn_season_selector))
        assertEquals(View.GONE, a.findViewById<View>(R.id.btn_load_more_episodes).visibility)
    }

    @Test
    fun freeAccountOnPremiumTitleGetsTheLockAndUpgradeOpensPayment() {
        prefs.edit().putString("user_token", "t").apply()
        val a = open("ug_301")
        a.findViewById<View>(R.id.btn_watch_now).performClick()
        val lock = ShadowDialog.getLatestDialog()
        assertEquals("Premium title", lock.findViewById<TextView>(R.id.tv_premium_dialog_title).text.toString())
        assertEquals(null, shadowOf(a).nextStartedActivity)
        lock.findViewById<View>(R.id.btn_premium_upgrade).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        prefs.edit().putString("subscription_status", "active").apply()
        a.findViewById<View>(R.id.btn_watch_now).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun relatedListByGenreLeavesTheTitleItselfOut() {
        val a = open("m101")
        waitUntil("related") { a.rv(R.id.rv_related).visibility == View.VISIBLE }
        assertEquals("More Like This", a.text(R.id.detail_related_title))
        val rv = a.rv(R.id.rv_related)
        assertEquals(2, rv.adapter!!.itemCount)
        rv.measure(0, 0); rv.layout(0, 0, 2000, 600)
        val titles = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.card_title).text.toString() }
        assertEquals(listOf("Blade of the Moon", "Steel Horizon [English]"), titles)
        assertFalse(titles.contains("Skyline Pursuit"))
    }
}
