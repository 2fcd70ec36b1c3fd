/*
 * Runs DownloadService end to end in Robolectric against BackendStub's media and cover files.
 * DownloadManagerApp's helpers only start the service. deliverStartedService takes that started
 * intent from the shadow application and passes it to a single service built with
 * ServiceController, creating it on first use. Progress is watched by polling the Room row with
 * waitFor. The database singleton is dropped before and after each test, and stop destroys the
 * service.
 */
package com.rensavan.app.download

import android.content.Context
import android.content.Intent
import android.os.Environment
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.dropDatabase
import com.rensavan.app.waitFor
import com.rensavan.app.db.DownloadEntity
import com.rensavan.stub.BackendStub
import com.rensavan.stub.coverPng
import com.rensavan.stub.mediaBytes
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * lazy, so the DAO comes from the database opened after dropDatabase in start.
     */
    private val dao by lazy { AppDatabase.getDatabase(app).appDao() }
    private val stub = BackendStub()
    private lateinit var base: String
    private var service: ServiceController<DownloadService>? = null
    /**
     * Raised on every delivery, giving each onStartCommand a new start id as the system would.
     */
    private var startId = 0

    @Before
    fun start() {
        dropDatabase()
        base = stub.start()
        System.setProperty("rensavan.base_url", base)
    }

    @After
    fun stop() {
        service?.destroy()
        stub.stop()
        dropDatabase()
    }

    private fun row(id: String): DownloadEntity? = runBlocking { dao.getDownloadById(id) }
    private fun file(name: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name)

    /** The intent DownloadManagerApp started, delivered to the one service instance as the system would. */
    private fun deliverStartedService(): Intent {
        var intent: Intent? = null
        waitFor("service start") { shadowOf(app).nextStartedService?.also { intent = it } != null }
        // Reusing the controller makes pause, resume and cancel reach the instance that runs the
        // transfer.
        val controller = service ?: Robolectric.buildService(DownloadService::class.java, intent).create().also { service = it }
        // Called directly because building and creating the service does not deliver any start
        // command.
        controller.get().onStartCommand(intent, 0, ++startId)
        return intent!!
    }

    /**
     * Every helper's start intent is delivered right away, so the action reaches the running
     * service.
     */
    private fun send(action: String, id: String) = when (action) {
        "ACTION_PAUSE" -> DownloadManagerApp.pauseDownload(app, id)
        "ACTION_RESUME" -> DownloadManagerApp.resumeDownload(app, id)
        else -> DownloadManagerApp.cancelDownload(app, id)
    }.also { deliverStartedService() }

    /**
     * filePath is a bare file name; the tests read the result from the app's external Movies
     * directory.
     */
    private fun enqueueFilm(id: String, url: String = "$base/media/$id.mp4", title: String = "Film $id") =
        DownloadManagerApp.enqueueDownload(app, movieId = id, title = title, coverUrl = "$base/covers/$id.png",
            isSeries = false, url = url, filePath = "$id.mp4")

    /**
     * The expected bytes for the full range, from 0 up to mediaSize.
     */
    private fun served(id: String) = mediaBytes("$id.mp4", 0, stub.mediaSize, stub.mediaSize)

    @Test
    fun filmLandsWithServedBytesAndCompletesWithCover() {
        enqueueFilm("m1")
        deliverStartedService()
        // The wait treats status 16 as completed, as its label says.
        waitFor("completed") { row("m1")?.status == 16 }
        assertArrayEquals(served("m1"), file("m1.mp4").readBytes())
        assertEquals(stub.mediaSize.toLong(), row("m1")!!.totalBytes)
        assertEquals(listOf("m1"), runBlocking { dao.getCompletedDownloads().first().map { it.downloadId } })
        // The cover is kept as <id>.jpg in the private thumbnails directory and holds the stub's
        // PNG bytes unchanged.
        val cover = File(app.getDir("thumbnails", Context.MODE_PRIVATE), "m1.jpg")
        waitFor("cover") { cover.length() > 0 }
        assertArrayEquals(coverPng("m1"), cover.readBytes())
    }

    @Test
    fun seriesEpisodeGetsTheIdItsReadersUse() {
        DownloadManagerApp.enqueueDownload(app, movieId = "s9", title = "Show - Episode 3", coverUrl = "$base/covers/s9.png",
            isSeries = true, seriesId = "s9", seriesTitle = "Show", episodeName = "Episode 3", episodeNumber = 3,
            url = "$base/media/s9e3.mp4", filePath = "Show_E3.mp4")
        // Worked example: series "s9" with episode 3 gives the download id "s9_3".
        assertEquals("s9_3", deliverStartedService().getStringExtra("EXTRA_DOWNLOAD_ID"))
        waitFor("completed") { row("s9_3")?.status == 16 }
        assertEquals(listOf(3), runBlocking { dao.getCompletedEpisodesForSeriesSync("s9").map { it.episodeNumber } })
    }

    @Test
    fun pauseThenResumeFinishesTheFileFromTheBytesOnDisk() {
        // A larger file keeps the transfer running long enough for the pause to arrive first.
        stub.mediaSize = 4_000_000
        enqueueFilm("m2")
        deliverStartedService()
        send("ACTION_PAUSE", "m2")
        // Status 2 is the paused state this wait expects.
        waitFor("paused") { row("m2")?.status == 2 }
        assertTrue(file("m2.mp4").length() < stub.mediaSize)
        // The transfer stopped part way: the file holds the first bytes served.
        file("m2.mp4").writeBytes(mediaBytes("m2.mp4", 0, 1_500_000, stub.mediaSize))
        send("ACTION_RESUME", "m2")
        waitFor("completed") { row("m2")?.status == 16 }
        assertArrayEquals(served("m2"), file("m2.mp4").readBytes())
    }

    @Test
    fun cancelStopsAndRemovesFileAndRow() {
        stub.mediaSize = 4_000_000
        enqueueFilm("m3")
        deliverStartedService()
        // The cancel arrives while bytes are being written, not before the transfer starts.
        waitFor("bytes on disk") { file("m3.mp4").exists() }
        send("ACTION_CANCEL", "m3")
        // isStoppedBySelf records a call to stopSelf.
        waitFor("row removed and service stopped") { row("m3") == null && shadowOf(service!!.get()).isStoppedBySelf }
        assertFalse(file("m3.mp4").exists())
    }

    @Test
    fun failingUrlLeavesAFailedRowNeitherActiveNorCompleted() {
        // A path the stub does not serve, so the transfer fails.
        enqueueFilm("m4", url = "$base/nothing-here/m4.mp4")
        deliverStartedService()
        // Any status above 16 counts as failed here. A missing row reads as 0 and keeps the wait
        // going.
        waitFor("failed") { (row("m4")?.status ?: 0) > 16 }
        assertTrue(runBlocking { dao.getActiveDownloads().first() + dao.getAllCompletedDownloadsSync() }.isEmpty())
    }

    @Test
    fun enqueueingAgainWhileActiveLeavesTheRow() {
        enqueueFilm("m5")
        // Waiting for the start intent ensures the first row exists before the second enqueue.
        waitFor("queued") { shadowOf(app).peekNextStartedService() != null }
        val queued = row("m5")!!
        enqueueFilm("m5", title = "Other title")
        // A fixed real-time pause gives the second enqueue time to change the row, if it were
        // going to.
        Thread.sleep(1_000)
        // The whole row must equal the one read before, title included.
        assertEquals(queued, row("m5"))
        shadowOf(app).nextStartedService
        // After taking the first start intent no second one exists, so the repeated enqueue
        // started no service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
