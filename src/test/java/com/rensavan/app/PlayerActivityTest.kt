/*
 * Exercises PlayerActivity against a fresh BackendStub for each test. start() clears the database,
 * starts the stub and points the app's base URL at it. It also creates an account and saves its
 * token and email in "pica_prefs" as a signed-in session. Each test then launches the player with
 * the extras a calling screen sends, and asserts on the media URI, the views, the database rows
 * and the request log. waitFor is the sync point for all of it: each check is polled while the
 * main looper is pumped and real time passes for the player and network threads.
 */
package com.rensavan.app

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.media3.common.C
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.download.DownloadService
import com.rensavan.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own stub and its own
     * request log.
     */
    private val stub = BackendStub()
    private lateinit var base: String
    /**
     * This is a getter, not a stored value, so each use asks AppDatabase again instead of keeping
     * a dao obtained at construction.
     */
    private val dao get() = AppDatabase.getDatabase(app).appDao()
    private val email = "viewer@example.com"

    @Before
    fun start() {
        // A screen an earlier test left open keeps no watch on this test's rows.
        dropDatabase()
        base = stub.start()
        System.setProperty("rensavan.base_url", base)
        val token = stub.createAccount(email)
        // commit writes synchronously, so the session is stored before any activity reads it.
        app.getSharedPreferences("pica_prefs", 0).edit().putString("user_token", token).putString("user_email", email).commit()
        runBlocking {
            dao.clearAllHistory()
            // These are the download ids the tests insert or enqueue: the movie id alone for a
            // film, and the movie id plus "_" plus the episode for a series.
            listOf("m101", "s201_1", "s201_3").forEach { dao.deleteDownload(it) }
        }
    }

    @After
    fun stop() {
        stub.stop()
    }

    private fun launch(vararg extras: Pair<String, Any>): ActivityController<PlayerActivity> {
        val i = Intent(app, PlayerActivity::class.java)
        // Only String, Int and Boolean values are put; a value of any other type is skipped
        // without error.
        for ((k, v) in extras) when (v) {
            is String -> i.putExtra(k, v)
            is Int -> i.putExtra(k, v)
            is Boolean -> i.putExtra(k, v)
        }
        // setup() carries the activity through create, start and resume, so the player exists
        // before the test looks at it.
        return Robolectric.buildActivity(PlayerActivity::class.java, i).setup()
    }

    /** WatchHistoryActivity.playMovie's extras. */
    private fun fromHistory(id: String, title: String, series: Boolean, episode: Int = 1) = launch(
        "movie_id" to id, "movie_title" to title, "is_series" to series, "movie_cover" to "$base/covers/$id.png", "episode" to episode
    ).get()

    /**
     * Returns the first non-null value of [what], polling for up to 30 s of wall time.
     */
    private fun <T> waitFor(what: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            // The clock moves on too: the player's thread schedules its next work by it.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            what()?.let { return it }
            // The real sleep gives the player and network threads time to run between checks.
            Thread.sleep(20)
        }
        fail("timed out")
        // Kotlin sees fail as returning normally, so this throw gives the function its T result;
        // it is never reached because fail throws.
        throw IllegalStateException()
    }

    private fun PlayerActivity.waitUri(part: String) =
        waitFor { player?.currentMediaItem?.localConfiguration?.uri?.toString()?.takeIf { it.contains(part) } }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun PlayerActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        // Runs the click handler's posted work before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    /** Taps the side panel row showing [label]. */
    private fun PlayerActivity.pick(label: String) {
        val rv = waitFor { findViewById<RecyclerView>(R.id.side_panel_rv).takeIf { findViewById<View>(R.id.player_side_panel).visibility == View.VISIBLE } }
        // A RecyclerView only creates rows during layout, so this 600 x 4000 px pass binds the
        // rows that fit. first throws if no bound row shows [label].
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 600, 4000)
        val rows = (0 until rv.childCount).map { rv.getChildAt(it) }
        rows.first { it.findViewById<TextView>(R.id.tv_episode_title).text == label }.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The player's stream lookups are the logged requests that carry action=stream.
     */
    private fun streamRequests() = stub.requests.filter { it.contains("action=stream") }

    @Test
    fun streamsTheStandInUrlOfTheEpisodeAndTheEpisodesPanelSwitchesEpisode() {
        val a = fromHistory("s201", "Harbor Watch", series = true, episode = 2)
        assertEquals("$base/media/s201_s1_e2_1080.mp4", a.waitUri("s201"))
        // A position above zero shows that playback started, not just that the item was set.
        waitFor { a.player!!.takeIf { it.currentPosition > 0 } }
        // single also proves that starting playback made exactly one stream request; episode 2 is
        // asked for as se=1&ep=2 with resolution=0.
        assertTrue(streamRequests().single().contains("subjectId=s201&se=1&ep=2&resolution=0"))
        assertEquals("Harbor Watch - Episode 2", a.text(R.id.player_title_text))

        a.click(R.id.player_episodes_btn)
        // Picking a season 2 row changes the season as well as the episode, and the title then
        // uses the episode's name.
        a.pick("S02 E01 - Fog Line")
        assertEquals("$base/media/s201_s2_e1_1080.mp4", a.waitUri("_s2_e1_"))
        assertEquals("Harbor Watch - Fog Line", a.text(R.id.player_title_text))
    }

    @Test
    fun qualitySwitchKeepsThePosition() {
        val a = fromHistory("m101", "Skyline Pursuit", series = false)
        a.waitUri("m101_1080")
        // Pausing first keeps the position at 6500 ms while the quality change runs.
        a.player!!.run { pause(); seekTo(6_500) }
        a.click(R.id.player_quality_btn)
        a.pick("480P")
        assertEquals("$base/media/m101_480.mp4", a.waitUri("_480"))
        assertEquals(6_500L, a.savedPlaybackPosition)
        assertTrue(streamRequests().last().contains("resolution=480"))
    }

    @Test
    fun muteSubtitlesOffAndLockWorkOnThePlayer() {
        val a = fromHistory("m102", "The Little Lantern", series = false)
        a.waitUri("m102")
        // The subtitle URL is the media name plus ".en.vtt", and it is attached to the media item
        // itself.
        assertEquals("$base/subs/m102_1080.en.vtt",
            a.player!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.single().uri.toString())
        a.click(R.id.player_mute_btn)
        assertEquals(0f, a.player!!.volume)
        assertEquals("Unmute", a.text(R.id.player_mute_btn))
        a.click(R.id.player_subtitles_btn)
        a.pick("Off")
        // Choosing Off disables the text track type and also hides the custom subtitle view.
        assertTrue(C.TRACK_TYPE_TEXT in a.player!!.trackSelectionParameters.disabledTrackTypes)
        assertEquals(View.GONE, a.findViewById<View>(R.id.custom_subtitle_view).visibility)
        a.click(R.id.player_lock_btn)
        assertEquals(View.GONE, a.findViewById<View>(R.id.player_top_bar).visibility)
        // Tapping the lock overlay brings up the unlock button; the unlock click then restores the
        // bars and hides the overlay.
        a.click(R.id.lock_overlay)
        a.click(R.id.btn_unlock)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.player_top_bar).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.lock_overlay).visibility)
    }

    @Test
    fun nextEpisodeOnlineAsksForEpisodePlusOne() {
        val a = fromHistory("s201", "Harbor Watch", series = true)
        a.waitUri("_e1_")
        a.click(R.id.player_next_ep_btn)
        assertEquals("$base/media/s201_s1_e2_1080.mp4", a.waitUri("_e2_"))
        // The next episode starts from 0, not from the previous episode's position.
        assertEquals(0L, a.savedPlaybackPosition)
    }

    @Test
    fun downloadSpendsACreditAndEnqueuesThePlayingEpisode() {
        val a = fromHistory("s201", "Harbor Watch", series = true, episode = 3)
        a.waitUri("_e3_")
        a.click(R.id.player_download_btn)
        val row = waitFor { runBlocking { dao.getDownloadById("s201_3") } }
        // The row id is the movie id, "_" and the episode (s201_3); the file name is the title
        // with underscores for spaces, plus E3.
        assertEquals("Harbor Watch - Episode 3" to "Harbor_Watch_E3.mp4", row.title to row.filePath)
        assertTrue(stub.requests.any { it.contains("action=consume_download_credit") })
    }

    @Test
    fun downloadedFilePlaysWithoutRequestAndNextTakesTheNextDownload() {
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        // Only episodes 1 and 3 are stored (step 2), so next must skip the missing episode 2 and
        // has nothing after 3.
        for (ep in 1..3 step 2) {
            File(dir, "Harbor_Watch_E$ep.mp4").writeBytes(ByteArray(64))
            runBlocking {
                dao.insertDownload(DownloadEntity("s201_$ep", "s201", "Harbor Watch - Episode $ep", "", true, "s201",
                    "Harbor Watch", "Episode $ep", ep, 16, 64, 64, "Harbor_Watch_E$ep.mp4", "$base/media/x.mp4", ep.toLong(), 0))
            }
        }
        // SeriesFolderActivity's extras for episode 1.
        val a = launch("movie_id" to "s201", "movie_title" to "Harbor Watch", "title" to "Harbor Watch - Episode 1",
            "episode" to 1, "episode_name" to "Episode 1", "is_series" to true,
            "local_file_path" to "Harbor_Watch_E1.mp4", "movie_cover" to "").get()
        // The local_file_path extra resolves to a file URI inside the app's Movies directory,
        // where the loop above wrote it.
        assertEquals(Uri.fromFile(File(dir, "Harbor_Watch_E1.mp4")).toString(), a.waitUri("E1"))
        waitFor { a.findViewById<View>(R.id.player_next_ep_btn).takeIf { it.isEnabled } }
        // Local playback hides the download button.
        assertEquals(View.GONE, a.findViewById<View>(R.id.player_download_btn).visibility)

        a.click(R.id.player_next_ep_btn)
        assertEquals(Uri.fromFile(File(dir, "Harbor_Watch_E3.mp4")).toString(), a.waitUri("E3"))
        assertEquals(3, a.currentEpisode)
        // No later download: the button is dimmed and disabled.
        waitFor { a.findViewById<View>(R.id.player_next_ep_btn).takeIf { !it.isEnabled && it.alpha == 0.5f } }
        // Both episodes played from files, so no stream request was made.
        assertTrue(streamRequests().isEmpty())
    }

    @Test
    fun leavingSavesThePositionAndOpeningFromHistoryResumes() {
        val c = launch("movie_id" to "s201", "movie_title" to "Harbor Watch", "is_series" to true, "episode" to 1,
            "movie_cover" to "$base/covers/s201.png")
        c.get().waitUri("_e1_")
        c.get().player!!.run { pause(); seekTo(4_200) }
        // Leaving through pause, stop and destroy stores the position under the key movie id "_"
        // episode.
        c.pause().stop().destroy()
        val saved = waitFor { runBlocking { dao.getHistorySync("s201_1") } }
        assertEquals(4_200L, saved.progress)
        // History keeps the short "Ep 1" title, while the reopened player shows "Episode 1".
        assertEquals("Harbor Watch - Ep 1", saved.title)

        // StartHistoryPlayback's extras: the id cut at "_", the history title.
        val b = launch("movie_id" to "s201", "title" to "Harbor Watch - Ep 1", "is_series" to true,
            "movie_cover" to saved.coverUrl, "is_ugandan" to false).get()
        assertEquals("$base/media/s201_s1_e1_1080.mp4", b.waitUri("_e1_"))
        assertEquals(4_200L, b.savedPlaybackPosition)
        assertEquals("Harbor Watch - Episode 1", b.text(R.id.player_title_text))
    }

    @Test
    fun premiumTitleShowsThePremiumTextUntilThePlanIsPaidAndNetworkFailureIsFriendly() {
        val a = launch("movie_id" to "ug_301", "title" to "Ugandan title", "is_series" to false,
            "movie_cover" to "", "is_ugandan" to true).get()
        // An is_ugandan title without a paid plan shows the PREMIUM_REQUIRED text and builds no
        // player.
        assertEquals(AppErrors.PREMIUM_REQUIRED, waitFor { a.text(R.id.player_error).takeIf { it.isNotEmpty() } })
        assertNull(a.player)

        stub.setPlanPaid(email)
        // Tapping the error text retries, and the retry now succeeds because the plan is paid.
        a.click(R.id.player_error)
        assertEquals("$base/media/ug_301_1080.mp4", a.waitUri("ug_301"))

        // With the stub down, the next launch's request fails and the error view shows
        // NO_INTERNET.
        stub.stop()
        val b = fromHistory("m101", "Skyline Pursuit", series = false)
        assertEquals(AppErrors.NO_INTERNET, waitFor { b.text(R.id.player_error).takeIf { it.isNotEmpty() } })
    }

    @Test
    fun downloadSpendsACreditAndEnqueuesThenOutOfCreditsShowsTheDialog() {
        // The account has one credit: the first download spends it, so the second tap finds zero.
        stub.setCredits(email, 1)
        val a = fromHistory("m101", "Skyline Pursuit", series = false)
        val url = a.waitUri("m101")
        a.click(R.id.player_download_btn)
        val row = waitFor { runBlocking { dao.getDownloadById("m101") } }
        assertEquals(url, row.url)
        assertEquals("Skyline_Pursuit.mp4", row.filePath)
        // peekNextStartedService reads the DownloadService start without removing it from the
        // queue.
        assertEquals(DownloadService::class.java.name, waitFor { shadowOf(app).peekNextStartedService() }.component?.className)
        assertEquals(0, stub.account(email)!!.credits)
        // The default of -1 marks a missing pref; the wait ends once the app has cached the new
        // balance of 0.
        waitFor { app.getSharedPreferences("pica_prefs", 0).getInt("cached_credits", -1).takeIf { it == 0 } }

        a.click(R.id.player_download_btn)
        // The out-of-credits dialog is the newest one showing, and its message states the zero
        // balance.
        val dialog: Dialog = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.contains("0 download credits"))
    }
}
