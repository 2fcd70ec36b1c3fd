/*
 * Tests the downloads screen, the series folder screen and the download engine together under
 * Robolectric, with a backend stub serving the media files. Rows reach the screens in one of two
 * ways: inserted straight into the Room database, or through download(). That helper enqueues via
 * DownloadManagerApp, hands the recorded service intent to a single DownloadService and waits for
 * the row's status to reach 16. Buttons and popup items on the screens start further service
 * intents, which deliverToEngine passes on in order. Assertions read the lists' visible rows,
 * started activities, files on disk and MediaStore entries. The database is dropped before and
 * after each test, so rows never carry over.
 */
package com.rensavan.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadManagerApp
import com.rensavan.app.download.DownloadService
import com.rensavan.stub.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class DownloadsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the DAO is fetched again on each use rather than held across the database being
     * dropped.
     */
    private val dao get() = AppDatabase.getDatabase(app).appDao()
    private val stub = BackendStub()
    private lateinit var base: String
    /**
     * Null until deliverToEngine first builds the service. The same controller then gets every
     * later command, and stop() destroys it.
     */
    private var engine: ServiceController<DownloadService>? = null
    /**
     * Start ids handed to onStartCommand, counted up from 1 within each test.
     */
    private var startId = 0

    @Before
    fun start() {
        // Clears the database, then starts the stub and puts its address into the
        // rensavan.base_url system property, all before the test builds any screen or download.
        dropDatabase()
        base = stub.start()
        System.setProperty("rensavan.base_url", base)
    }

    @After
    fun stop() {
        // The engine is destroyed before the stub stops, then the database is cleared again.
        engine?.destroy()
        stub.stop()
        dropDatabase()
    }

    /** A row as the engine leaves it; [series] empty for a film. */
    private fun row(id: String, status: Int, series: String = "", ep: Int = 1, done: Long = 0, total: Long = 0,
                    speed: Long = 0, time: Long = 0) = DownloadEntity(
        id, series.ifEmpty { id }, if (series.isEmpty()) "Film $id" else "Show - Episode $ep", "", series.isNotEmpty(),
        series.ifEmpty { id }, if (series.isEmpty()) "Film $id" else "Show", if (series.isEmpty()) "" else "Episode $ep",
        ep, status, done, total, "$id.mp4", "$base/media/$id.mp4", time, speed)

    /**
     * DAO calls suspend, so the rows are inserted one by one inside runBlocking.
     */
    private fun insert(vararg rows: DownloadEntity) = runBlocking { rows.forEach { dao.insertDownload(it) } }

    /** Hands the command DownloadManagerApp started to the download engine, as the system would. */
    private fun deliverToEngine(): Intent {
        var intent: Intent? = null
        // Robolectric only records started services. The wait takes the next recorded intent,
        // which an enqueue or a button click must already have produced.
        waitFor("an engine command") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // The service is built on the first command and reused afterwards, so its in-memory state
        // carries from one command to the next.
        val c = engine ?: Robolectric.buildService(DownloadService::class.java, intent).create().also { engine = it }
        // Calls onStartCommand directly, as the system would, with a new start id each time.
        c.get().onStartCommand(intent, 0, ++startId)
        return intent!!
    }

    /** Downloads the stand-in's media file [name] through the engine (episode [ep] of series "s" when ep > 0). */
    private fun download(name: String, ep: Int = 0) {
        // For an episode, the movie id is the series id "s"; for a film, it is the file name.
        // Either way the row's file path is "<name>.mp4".
        DownloadManagerApp.enqueueDownload(app, movieId = if (ep > 0) "s" else name,
            title = if (ep > 0) "Show - Episode $ep" else "Film $name", coverUrl = "", isSeries = ep > 0,
            seriesId = "s", seriesTitle = "Show", episodeName = "Episode $ep", episodeNumber = ep,
            url = "$base/media/$name.mp4", filePath = "$name.mp4")
        deliverToEngine()
        // Row ids follow the same split: episode 2 of "s" becomes "s_2", while a film keeps its
        // name, e.g. "film".
        val id = if (ep > 0) "s_$ep" else name
        // In these tests, rows with status 16 are the ones listed as downloaded; the wait ends
        // when the engine sets it.
        waitFor("$id downloaded") { runBlocking { dao.getDownloadById(id) }?.status == 16 }
    }

    /**
     * Resolves a name in the app's external Movies directory, where the tests find the engine's
     * files.
     */
    private fun file(name: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name)

    private fun open(): View {
        // Opens MainActivity on the downloads tab and returns the view of the fragment tagged
        // "downloads".
        return openTab(R.id.nav_btn_downloads).get().supportFragmentManager.findFragmentByTag("downloads")!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.rows(id: Int): List<View> {
        // Idles the main looper first so pending list updates are laid out. Only children attached
        // to the RecyclerView are returned, i.e. the rows laid out on screen.
        ShadowLooper.idleMainLooper()
        val rv = findViewById<RecyclerView>(id)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Runs the action of the latest popup menu's item with this id, without drawing the menu.
     */
    private fun pickMenuItem(id: Int) = ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
    /**
     * Takes the next started activity off the queue and fails unless it is PlayerActivity.
     */
    private fun startedPlayer(): Intent = shadowOf(app).nextStartedActivity.also {
        assertEquals(PlayerActivity::class.java.name, it.component?.className)
    }

    @Test
    fun rowsFromTheDatabaseShowInTheirSectionsWithProgress() {
        // The 2048 bytes written to the player cache folder feed the "Cache:" figure checked at
        // the end.
        File(app.cacheDir, "exoplayer_media_cache").apply { mkdirs() }.resolve("chunk").writeBytes(ByteArray(2048))
        // Row a is at 50 MiB of 100 MiB at 1 MiB/s, so it shows 50 % and 50 s left ("00:50 left").
        // Row b is paused at 10 of 40 bytes, which is 25 %. Row c has status 16 and 3000 bytes.
        insert(row("a", 1, done = 50L shl 20, total = 100L shl 20, speed = 1L shl 20, time = 2),
            row("b", DownloadService.STATUS_PAUSED, done = 10, total = 40, time = 1), row("c", 16, total = 3000))
        // c's history row carries 65_000, which appears as the duration 01:05 (65 s) on c's
        // completed row.
        runBlocking { dao.insertHistory(HistoryEntity("c", "Film c", "", false, 1000, 65_000, 1)) }
        val root = open()
        waitFor("both lists") { root.rows(R.id.rv_downloading).size == 2 && root.rows(R.id.rv_downloaded).size == 1 }
        assertEquals("Downloading (2)", root.text(R.id.tv_downloading_header))
        // a (time 2) is listed before b (time 1), so the larger time comes first.
        val (a, b) = root.rows(R.id.rv_downloading)
        assertEquals(50, a.findViewById<ProgressBar>(R.id.pb_download).progress)
        assertEquals(listOf("Film a", "1.0 MB/s", "00:50 left", "Pause"),
            listOf(a.text(R.id.tv_download_title), a.text(R.id.tv_download_speed), a.text(R.id.tv_download_time_left), a.text(R.id.btn_download_pause)))
        assertEquals(listOf(25, "Paused", "Resume"),
            listOf(b.findViewById<ProgressBar>(R.id.pb_download).progress, b.text(R.id.tv_download_speed), b.text(R.id.btn_download_pause)))
        assertEquals("Downloaded (1)", root.text(R.id.tv_downloaded_header))
        val c = root.rows(R.id.rv_downloaded)[0]
        // The duration is filled in after the row appears, hence the wait.
        waitFor("duration") { c.text(R.id.tv_completed_duration) == "01:05" }
        assertEquals(Formatter.formatShortFileSize(app, 3000), c.text(R.id.tv_completed_size))
        assertEquals("Cache: ${Formatter.formatFileSize(app, 2048)}", root.text(R.id.tv_storage_cache))
    }

    @Test
    fun pauseResumeAndCancelSendTheEngineActions() {
        insert(row("a", 1, total = 100, time = 2), row("b", DownloadService.STATUS_PAUSED, total = 100, time = 1))
        val root = open()
        waitFor("two active rows") { root.rows(R.id.rv_downloading).size == 2 }
        // The file on disk holds 60 bytes while the row says 0 are done. After pausing, the size
        // is taken from the file: "60 B / 100 B".
        file("a.mp4").writeBytes(ByteArray(60))
        root.rows(R.id.rv_downloading)[0].click(R.id.btn_download_pause)
        val pause = deliverToEngine()
        // The intent carries the action name and the row id under EXTRA_DOWNLOAD_ID.
        assertEquals("ACTION_PAUSE" to "a", pause.action to pause.getStringExtra("EXTRA_DOWNLOAD_ID"))
        waitFor("a paused") { root.rows(R.id.rv_downloading)[0].text(R.id.btn_download_pause) == "Resume" }
        assertEquals("60 B / 100 B", root.rows(R.id.rv_downloading)[0].text(R.id.tv_download_size))
        root.rows(R.id.rv_downloading)[1].click(R.id.btn_download_pause)
        // The resume intent is only read, not delivered. Taking it off the queue matters, because
        // otherwise the next deliverToEngine would get it instead of the cancel.
        val resume = shadowOf(app).nextStartedService
        assertEquals("ACTION_RESUME" to "b", resume.action to resume.getStringExtra("EXTRA_DOWNLOAD_ID"))
        root.rows(R.id.rv_downloading)[0].click(R.id.btn_download_menu)
        // Menu item 1 on an active row starts ACTION_CANCEL. Once it is delivered, the row leaves
        // and the header drops to one.
        pickMenuItem(1)
        assertEquals("ACTION_CANCEL", deliverToEngine().action)
        waitFor("a cancelled") { root.text(R.id.tv_downloading_header) == "Downloading (1)" }
    }

    @Test
    fun aCompletedSeriesShowsAsOneFolderWithItsEpisodeCountAndSize() {
        // Two episodes and a film go through the real engine and stub.
        download("ep1", 1)
        download("ep2", 2)
        download("film")
        val root = open()
        waitFor("film and folder") { root.rows(R.id.rv_downloaded).size == 2 }
        // The header counts all three files, but the list shows two rows because the two episodes
        // are folded into one "Show" folder.
        assertEquals("Downloaded (3)", root.text(R.id.tv_downloaded_header))
        val folder = root.rows(R.id.rv_downloaded).single { it.text(R.id.tv_completed_title) == "Show" }
        assertEquals("2 episodes", folder.text(R.id.tv_completed_folder))
        // The folder size is ep1's length doubled, which holds only while ep1.mp4 and ep2.mp4 are
        // the same size.
        assertEquals(Formatter.formatShortFileSize(app, file("ep1.mp4").length() * 2), folder.text(R.id.tv_completed_size))
        // Tapping the folder opens SeriesFolderActivity with the series id and title.
        folder.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SeriesFolderActivity::class.java.name, opened.component?.className)
        assertEquals("s" to "Show", opened.getStringExtra("series_id") to opened.getStringExtra("series_title"))
    }

    @Test
    fun tappingACompletedFilmStartsThePlayerWithItsFile() {
        insert(row("c", 16, total = 3000))
        val root = open()
        waitFor("the film") { root.rows(R.id.rv_downloaded).size == 1 }
        root.rows(R.id.rv_downloaded)[0].performClick()
        val player = startedPlayer()
        // The stored path "c.mp4" is passed as is. is_series is read with a default of true, so a
        // missing extra fails the check.
        assertEquals("c.mp4", player.getStringExtra("local_file_path"))
        assertEquals("c" to false, player.getStringExtra("movie_id") to player.getBooleanExtra("is_series", true))
    }

    @Test
    fun seriesFolderListsEpisodesInOrderPlaysOneAndDeletesOne() {
        // Episodes downloaded as 3, 1, 2 are still listed as 1, 2, 3.
        listOf(3, 1, 2).forEach { download("ep$it", it) }
        val intent = Intent(app, SeriesFolderActivity::class.java).putExtra("series_id", "s").putExtra("series_title", "Show")
        val root = Robolectric.buildActivity(SeriesFolderActivity::class.java, intent).setup().get()
            .findViewById<View>(android.R.id.content)
        waitFor("three episodes") { root.rows(R.id.rv_folder_episodes).size == 3 }
        assertEquals((1..3).map { "Show - Episode $it" }, root.rows(R.id.rv_folder_episodes).map { it.text(R.id.tv_completed_title) })
        // Row 1 is episode 2, so the player gets episode 2 and ep2.mp4.
        root.rows(R.id.rv_folder_episodes)[1].performClick()
        val player = startedPlayer()
        assertEquals(2 to "ep2.mp4", player.getIntExtra("episode", 0) to player.getStringExtra("local_file_path"))
        root.rows(R.id.rv_folder_episodes)[0].click(R.id.btn_completed_menu)
        pickMenuItem(1)
        // Delete needs the confirm dialog. Only then is ACTION_CANCEL started for the engine,
        // which removes both the row and the file.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_delete).performClick()
        assertEquals("ACTION_CANCEL", deliverToEngine().action)
        waitFor("episode 1 gone") { root.rows(R.id.rv_folder_episodes).size == 2 }
        assertEquals("Show - Episode 2", root.rows(R.id.rv_folder_episodes)[0].text(R.id.tv_completed_title))
        assertFalse(file("ep1.mp4").exists())
    }

    /**
     * Returns the root of the latest dialog, looked up through tv_save_path so only the save
     * dialog qualifies.
     */
    private fun saveDialog(): View = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_save_path).rootView

    /** The videos MediaStore holds, by display name, with their bytes. */
    private fun gallery(): Map<String, ByteArray> {
        val resolver = app.contentResolver
        val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val found = mutableMapOf<String, ByteArray>()
        // Every video found must sit under the same relative path the save dialog shows.
        resolver.query(uri, arrayOf("_id", "_display_name", "relative_path"), null, null, null)!!.use { c ->
            while (c.moveToNext()) {
                assertEquals("DCIM/RensaVan", c.getString(2))
                // Each video's bytes are read back through its content URI, built by appending the
                // row id to the collection URI.
                found[c.getString(1)] = resolver.openInputStream(Uri.parse("$uri/${c.getLong(0)}"))!!.use { it.readBytes() }
            }
        }
        return found
    }

    @Test
    fun savingToTheGalleryCopiesTheBytesIntoMediaStoreAndShowsDone() {
        download("film")
        download("ep1", 1)
        download("ep2", 2)
        val root = open()
        waitFor("film and folder") { root.rows(R.id.rv_downloaded).size == 2 }
        // Saving the film and saving the folder each run the dialog until it shows "Saved
        // successfully!"; the folder save copies both episodes.
        for (title in listOf("Film film", "Show")) {
            root.rows(R.id.rv_downloaded).single { it.text(R.id.tv_completed_title) == title }.click(R.id.btn_save_to)
            val dialog = saveDialog()
            dialog.click(R.id.btn_confirm_save)
            waitFor("saved") { dialog.text(R.id.tv_saving_status) == "Saved successfully!" }
            assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.iv_saved_check).visibility)
        }
        val saved = gallery()
        // There are three entries, the film and both episodes, each identical in bytes to its
        // downloaded file.
        assertEquals(setOf("film.mp4", "ep1.mp4", "ep2.mp4"), saved.keys)
        saved.forEach { (name, bytes) -> assertArrayEquals(file(name).readBytes(), bytes) }
    }

    @Test
    fun seriesFolderSavesAnEpisodeToTheGallery() {
        download("ep1", 1)
        val intent = Intent(app, SeriesFolderActivity::class.java).putExtra("series_id", "s").putExtra("series_title", "Show")
        val root = Robolectric.buildActivity(SeriesFolderActivity::class.java, intent).setup().get()
            .findViewById<View>(android.R.id.content)
        waitFor("the episode") { root.rows(R.id.rv_folder_episodes).size == 1 }
        root.rows(R.id.rv_folder_episodes)[0].click(R.id.btn_save_to)
        val dialog = saveDialog()
        // The dialog shows the target path before anything is saved.
        assertEquals("Path: DCIM/RensaVan/ep1.mp4", dialog.text(R.id.tv_save_path))
        dialog.click(R.id.btn_confirm_save)
        waitFor("saved") { dialog.text(R.id.tv_saving_status) == "Saved successfully!" }
        assertArrayEquals(file("ep1.mp4").readBytes(), gallery()["ep1.mp4"])
    }

    @Test
    fun savingMissingFilesShowsTheError() {
        // Neither row has a file on disk: gone.mp4 was never written, and s_1 is the only episode
        // of series s.
        insert(row("gone", 16, total = 10), row("s_1", 16, series = "s"))
        val root = open()
        waitFor("film and folder") { root.rows(R.id.rv_downloaded).size == 2 }
        // A missing film file fails with a message that starts with "Error: " and names the file.
        // A folder with no existing file reports "No valid files found."
        for ((title, status) in listOf("Film gone" to "Error: ", "Show" to "No valid files found.")) {
            root.rows(R.id.rv_downloaded).single { it.text(R.id.tv_completed_title) == title }.click(R.id.btn_save_to)
            val dialog = saveDialog()
            dialog.click(R.id.btn_confirm_save)
            waitFor("the error") { dialog.text(R.id.tv_saving_status).startsWith(status) }
            if (title == "Film gone") assertTrue(dialog.text(R.id.tv_saving_status).contains("gone.mp4"))
            // After a failure, the cancel button stays visible and reads CLOSE.
            assertEquals("CLOSE", dialog.text(R.id.btn_cancel_save))
            assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.btn_cancel_save).visibility)
        }
    }

    @Test
    fun continueWatchingStartsThePlayerAtTheSavedEpisode() {
        // Episode 3 of "s" is downloaded; the second history entry has no download.
        insert(row("s_3", 16, series = "s", ep = 3))
        runBlocking {
            // The last field, 2 versus 1, puts s_3 first in the history list.
            dao.insertHistory(HistoryEntity("s_3", "Show - Ep 3", "", true, 5000, 60_000, 2))
            dao.insertHistory(HistoryEntity("ug_304_2", "Harbor Watch - Ep 2", "", true, 5000, 60_000, 1))
        }
        val root = open()
        waitFor("the history rows") { root.rows(R.id.rv_watch_history).size == 2 }
        // With history present, the see-all button shows and opens WatchHistoryActivity.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.btn_history_all).visibility)
        root.click(R.id.btn_history_all)
        assertEquals(WatchHistoryActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The downloaded episode plays its file; the Ugandan series keeps the "_" of its own id.
        listOf(listOf("s", 3, "s_3.mp4", false), listOf("ug_304", 2, null, true)).forEachIndexed { i, want ->
            root.rows(R.id.rv_watch_history)[i].performClick()
            // A history id splits at its last underscore: s_3 gives movie id "s" and episode 3,
            // and ug_304_2 gives ug_304 and 2. Only s_3 has a local file.
            var player: Intent? = null
            waitFor("the player") { shadowOf(app).nextStartedActivity?.also { player = it } != null }
            assertEquals(PlayerActivity::class.java.name, player!!.component?.className)
            assertEquals(want, player!!.run { listOf(getStringExtra("movie_id"), getIntExtra("episode", 0),
                getStringExtra("local_file_path"), getBooleanExtra("is_ugandan", false)) })
        }
    }

    @Test
    fun localVideosTabAsksForPermissionThenListsTheDevicesVideos() {
        val root = open()
        root.click(R.id.tab_local_videos)
        // Without READ_MEDIA_VIDEO, the tab shows the permission prompt and hides the downloads
        // content.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.layout_permission_prompt).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.content_downloads).visibility)
        // A device video with a duration of 65_000 ms, which should appear as 01:05.
        val clipUri = app.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, android.content.ContentValues().apply {
            put("_display_name", "clip.mp4"); put("_size", 5000L); put("duration", 65_000L)
        })
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        // Clicking the tab again checks the permission once more; now that it is granted, the
        // device's videos are listed.
        root.click(R.id.tab_local_videos)
        waitFor("the device's video") { root.rows(R.id.rv_local_videos).size == 1 }
        assertEquals(View.GONE, root.findViewById<View>(R.id.layout_permission_prompt).visibility)
        val clip = root.rows(R.id.rv_local_videos)[0]
        assertEquals("clip.mp4" to "01:05", clip.text(R.id.tv_local_title) to clip.text(R.id.tv_local_duration))
        clip.click(R.id.btn_local_play)
        // Play starts an activity whose data is the clip's content URI.
        assertEquals(clipUri, shadowOf(app).nextStartedActivity.data)
    }
}
