/*
 * Runs downloads as a foreground service. onStartCommand pushes each intent's action, id and
 * startId into a channel, and one coroutine started in onCreate reads from it and handles the
 * commands in order. Start and resume launch a download coroutine that is tracked in jobs. When
 * that job ends, it sends a DONE message back through the same channel, so the loop can stop the
 * service once no job is left. Each download streams over HTTP, resumes from the bytes already on
 * disk using a Range header, and writes progress to the database and the notification at most
 * every 500 ms.
 */
package com.rensavan.app.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.rensavan.app.db.AppDatabase
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Fetches the rows DownloadManagerApp inserts, through CronetManager's engine, into the row's
 * filePath (relative to the app's Movies directory, as its readers open it). Commands are handled
 * one at a time in arrival order, so a pause is done before a following resume starts.
 */
class DownloadService : Service() {

    companion object {
        // AppDao lists status < 16 as active and status = 16 as completed; failed is neither.
        const val STATUS_QUEUED = 0
        const val STATUS_DOWNLOADING = 1
        const val STATUS_PAUSED = 2
        const val STATUS_COMPLETED = 16
        const val STATUS_FAILED = 32

        private const val CHANNEL_ID = "downloads_channel"
        private const val NOTIF_ID = 2001
        /**
         * An internal action sent by finished jobs; its startId of 0 is never used for stopSelf.
         */
        private const val DONE = "DONE"
    }

    /**
     * SupervisorJob keeps one failing download from cancelling the command loop or the other
     * downloads, and the IO dispatcher runs the blocking network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unlimited capacity means trySend from onStartCommand and from completion handlers is never
     * refused for lack of room.
     */
    private val commands = Channel<Triple<String, String, Int>>(Channel.UNLIMITED)
    /**
     * Maps a download id to its running job. It is concurrent because completion handlers remove
     * entries from whichever thread the job finished on.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private lateinit var notification: NotificationCompat.Builder

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
        notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloads")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
        scope.launch {
            var lastStartId = 0
            for ((action, id, startId) in commands) {
                // Only real commands update lastStartId, so stopSelf always receives the latest
                // startId the system delivered.
                if (action != DONE) lastStartId = startId
                handle(action, id)
                // stopSelf(id) does nothing when a newer start has arrived since.
                if (jobs.isEmpty()) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf(lastStartId)
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Started with startForegroundService, so startForeground is due on every command.
        startForeground(NOTIF_ID, notification.build())
        val id = intent?.getStringExtra("EXTRA_DOWNLOAD_ID") ?: ""
        // An intent without the extra yields the id "", which handle still looks up.
        commands.trySend(Triple(intent?.action ?: "", id, startId))
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun handle(action: String, id: String) {
        val dao = AppDatabase.getDatabase(this).appDao()
        when (action) {
            "ACTION_START", "ACTION_RESUME" -> if (!jobs.containsKey(id)) {
                val job = scope.launch { download(id) }
                jobs[id] = job
                // remove(id, job) drops the entry only if it still maps to this job, so a newer
                // job for the same id started after a pause and resume is kept.
                job.invokeOnCompletion { jobs.remove(id, job); commands.trySend(Triple(DONE, id, 0)) }
            }
            "ACTION_PAUSE" -> {
                // cancelAndJoin waits until the download coroutine has exited and closed the file,
                // so the length read below is final.
                jobs.remove(id)?.cancelAndJoin()
                val row = dao.getDownloadById(id)
                // Completed or failed rows keep their status; any other row becomes paused, with
                // progress taken from the file size on disk.
                if (row != null && row.status < STATUS_COMPLETED) dao.updateDownload(row.copy(status = STATUS_PAUSED, progressBytes = localFile(row.filePath).length()))
            }
            "ACTION_CANCEL" -> {
                jobs.remove(id)?.cancelAndJoin()
                // The row is read before it is deleted because its filePath is needed to find the
                // file.
                dao.getDownloadById(id)?.let { localFile(it.filePath).delete() }
                dao.deleteDownload(id)
            }
        }
    }

    private fun localFile(filePath: String) = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), filePath)

    private suspend fun download(id: String) {
        val dao = AppDatabase.getDatabase(this).appDao()
        val stored = dao.getDownloadById(id)
        if (stored == null || stored.status == STATUS_COMPLETED) return
        val file = localFile(stored.filePath)
        file.parentFile?.mkdirs()
        // Resumes from whatever is already on disk; a missing file starts at 0.
        var done = if (file.exists()) file.length() else 0L
        var row = stored.copy(status = STATUS_DOWNLOADING, progressBytes = done, downloadSpeedBytes = 0L)
        dao.updateDownload(row)
        var conn: HttpURLConnection? = null
        try {
            conn = CronetManager.getEngine(this).openConnection(URL(row.url)) as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // With 1,000,000 bytes already on disk, this asks for "bytes=1000000-".
            if (done > 0) conn.setRequestProperty("Range", "bytes=$done-")
            val code = conn.responseCode
            if (code !in 200..299) throw IOException("HTTP $code for $id")
            // A server that ignores the Range header sends the whole file again.
            if (code != HttpURLConnection.HTTP_PARTIAL) done = 0L
            val length = conn.contentLengthLong
            // For a 206 reply the length covers only the remaining bytes: 1,000,000 already done
            // plus 4,000,000 remaining gives a total of 5,000,000. An unknown length of -1 stores
            // a total of 0.
            row = row.copy(progressBytes = done, totalBytes = if (length >= 0) done + length else 0L)
            dao.updateDownload(row)
            var tickAt = System.currentTimeMillis()
            var tickBytes = done
            conn.inputStream.use { input ->
                FileOutputStream(file, done > 0).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked once per buffer, between blocking reads, and
                        // shows up as a CancellationException.
                        coroutineContext.ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        // With 2,000,000 bytes arriving in 500 ms, the speed below is 4,000,000
                        // bytes per second.
                        if (now - tickAt >= 500) {
                            row = row.copy(progressBytes = done, downloadSpeedBytes = (done - tickBytes) * 1000 / (now - tickAt))
                            dao.updateDownload(row)
                            showProgress(row.title, done, row.totalBytes)
                            tickAt = now
                            tickBytes = done
                        }
                    }
                }
            }
            // totalBytes is set to the bytes actually received, which also fills in a total that
            // was unknown.
            dao.updateDownload(row.copy(status = STATUS_COMPLETED, progressBytes = done, totalBytes = done, downloadSpeedBytes = 0L))
        } catch (e: CancellationException) {
            // Rethrown so that a pause or cancel is not recorded as a failure. The pause handler
            // writes its own status.
            throw e
        } catch (e: Exception) {
            // Keeps the bytes received so far, so a later resume can continue from the partial
            // file.
            dao.updateDownload(row.copy(status = STATUS_FAILED, progressBytes = done, downloadSpeedBytes = 0L))
        } finally {
            conn?.disconnect()
        }
    }

    private fun showProgress(title: String, done: Long, total: Long) {
        // 2,500,000 of 5,000,000 bytes shows 50%; a total of 0 shows an indeterminate bar at 0.
        val percent = if (total > 0) (done * 100 / total).toInt() else 0
        notification.setContentTitle(title).setContentText("$percent%").setProgress(100, percent, total <= 0)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification.build())
    }
}
