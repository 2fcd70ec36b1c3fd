/*
 * Tests WatchHistoryActivity with a BackendStub and a Room database seeded in launch. The seed has
 * one film and three episodes whose ids end in an underscore and the episode number. The activity
 * starts only after the inserts, then the test waits for three cards: the count after episodes of
 * one series are grouped. AppDatabase's private INSTANCE field is reset by reflection before and
 * after each test, so each test gets a new database object. tap waits for a card's delayed click
 * to start a screen.
 */
package com.rensavan.app

import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDao
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.stub.BackendStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class WatchHistoryActivityTest {
    private val stub = BackendStub()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var dao: AppDao
    private lateinit var activity: WatchHistoryActivity
    private val instance = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }

    @Before
    fun launch() {
        System.setProperty("rensavan.base_url", stub.start())
        // Cleared before getDatabase so this test opens its own instance instead of one left by
        // another test.
        instance.set(null, null)
        dao = AppDatabase.getDatabase(app).appDao()
        runBlocking {
            // Worked number: 30_000 of 120_000 is 25 percent, the progress asserted later. The
            // last argument rises from 1 to 4, and the asserted orders list the highest first.
            dao.insertHistory(HistoryEntity("m101", "Skyline Pursuit", "", false, 30_000, 120_000, 1))
            dao.insertHistory(HistoryEntity("s201_2", "Harbor Watch - Ep 2", "", true, 5, 10, 2))
            // s201_2 and s201_3 belong to one series, so only episode 3 gets a card. ug_304_4
            // shares the title but is a separate series.
            dao.insertHistory(HistoryEntity("s201_3", "Harbor Watch - Ep 3", "", true, 5, 10, 3))
            dao.insertHistory(HistoryEntity("ug_304_4", "Harbor Watch - Ep 4", "", true, 5, 10, 4))
        }
        // ProfileFragment starts it with a bare intent.
        activity = Robolectric.buildActivity(WatchHistoryActivity::class.java, Intent(app, WatchHistoryActivity::class.java)).setup().get()
        idleUntil("history") { grid(R.id.rv_history).adapter!!.itemCount == 3 }
    }

    @After
    fun stop() {
        // Closed before INSTANCE is cleared, so the next test does not find an open database.
        AppDatabase.getDatabase(app).close()
        instance.set(null, null)
        stub.stop()
    }

    private fun grid(id: Int): RecyclerView = activity.findViewById(id)
    /**
     * !! fails the test if the row at pos has no bound holder.
     */
    private fun card(id: Int, pos: Int): View = grid(id).findViewHolderForAdapterPosition(pos)!!.itemView
    private fun title(pos: Int) = card(R.id.rv_history, pos).findViewById<TextView>(R.id.card_title).text.toString()
    /**
     * first() takes the current emission of the history flow.
     */
    private fun rows() = runBlocking { dao.getWatchHistory().first().map { it.movieId } }

    /** Taps a card (its click fires after an 80 ms press animation) and returns the started intent. */
    private fun tap(id: Int, pos: Int): Intent {
        card(id, pos).performClick()
        idleUntil("start") { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun historyGridShowsLatestEpisodePerSeriesWithProgressAndResumePlays() {
        // Titles drop the " - Ep N" suffix, so both series cards read "Harbor Watch".
        assertEquals(listOf("Harbor Watch", "Harbor Watch", "Skyline Pursuit"), (0..2).map { title(it) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_history).visibility)
        val bar = card(R.id.rv_history, 2).findViewById<ProgressBar>(R.id.card_progress)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(25, bar.progress)

        val ug = tap(R.id.rv_history, 0)
        assertEquals(PlayerActivity::class.java.name, ug.component!!.className)
        // "ug_304_4" splits at its last underscore into "ug_304" and episode 4.
        assertEquals("ug_304", ug.getStringExtra("movie_id"))
        assertEquals(4, ug.getIntExtra("episode", 0))
        val series = tap(R.id.rv_history, 1)
        assertEquals("s201", series.getStringExtra("movie_id"))
        assertTrue(series.getBooleanExtra("is_series", false))
        assertEquals(3, series.getIntExtra("episode", 0))
        val film = tap(R.id.rv_history, 2)
        assertEquals("m101", film.getStringExtra("movie_id"))
        // The default is true, so a missing extra would fail this check.
        assertEquals(false, film.getBooleanExtra("is_series", true))
    }

    @Test
    fun longPressRemovesOneAndClearAllEmptiesOnlyAfterConfirming() {
        card(R.id.rv_history, 1).performLongClick()
        val remove = ShadowDialog.getLatestDialog()
        assertEquals("Remove 'Harbor Watch' from your watch history?",
            remove.findViewById<TextView>(R.id.tv_delete_message).text.toString())
        remove.findViewById<View>(R.id.btn_confirm_delete).performClick()
        idleUntil("one removed") { grid(R.id.rv_history).adapter!!.itemCount == 2 }
        // Removing the s201 card deleted both of its episode rows. Four rows minus two leaves
        // ug_304_4 and m101.
        assertEquals(listOf("ug_304_4", "m101"), rows())

        shadowOf(activity).clickMenuItem(R.id.action_clear_all)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_cancel_delete).performClick()
        // Cancel leaves both remaining rows in place.
        assertEquals(2, rows().size)
        shadowOf(activity).clickMenuItem(R.id.action_clear_all)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_delete).performClick()
        idleUntil("cleared") { grid(R.id.rv_history).adapter!!.itemCount == 0 }
        assertEquals(0, rows().size)
    }

    @Test
    fun recommendationsComeFromTheBackendAndOpenTheDetail() {
        // The backend supplies ten recommendations; their spinner is hidden once they arrive.
        idleUntil("recommendations") { grid(R.id.rv_recommendations).adapter!!.itemCount == 10 }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress_recs).visibility)
        val detail = tap(R.id.rv_recommendations, 0)
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("m107", detail.getStringExtra("movie_id"))
        assertEquals("Midnight Signal", detail.getStringExtra("movie_title"))
    }
}
