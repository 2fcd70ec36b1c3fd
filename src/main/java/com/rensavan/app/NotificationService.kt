/*
 * Runs as a foreground service that polls a server once a minute for two things, a change in the
 * user's reports and a new alert, and posts a high-priority notification for each. onStartCommand
 * shows the required ongoing notification, loads the last seen report timestamp and alert id from
 * shared preferences, then starts pollRunnable on the main looper. Each tick hands both polls to a
 * fresh thread. Each poll compares the server's newest value with its stored baseline, saves any
 * new value to both the field and preferences, and notifies only when a baseline already existed.
 */
package com.rensavan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class NotificationService : Service() {

    /**
     * Bound to the main looper and used only to schedule ticks; the network work runs on a worker
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One client shared by both polls; the 10-second connect and read limits bound how long a
     * single poll thread can block.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    companion object {
        const val CHANNEL_ID_REPORTS = "pica_reports_channel"
        const val CHANNEL_ID_GENERAL = "pica_general_channel"
        private const val NOTIF_ID_REPORT_REPLY = 1001
        private const val POLL_INTERVAL_MS = 60_000L // 60 seconds

        // On Android 8.0 and later, a service launched this way must call startForeground
        // promptly, which onStartCommand does before anything else.
        fun start(context: Context) {
            val intent = Intent(context, NotificationService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, NotificationService::class.java))
        }
    }

    /**
     * Baselines: an empty timestamp or a zero id means nothing has been seen yet, so the first
     * poll only records the value without notifying. Both are reloaded from preferences on every
     * start.
     */
    private var lastKnownUpdatedAt: String = ""
    private var lastKnownNotifId: Int = 0

    override fun onCreate() {
        super.onCreate()
        // Channels are created here so the general channel already exists when startForeground
        // uses it in onStartCommand.
        createNotificationChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Run in the foreground with a silent notification
        val notif = NotificationCompat.Builder(this, CHANNEL_ID_GENERAL)
            .setContentTitle("RensaVan")
            .setContentText("Staying connected for updates…")
            .setSmallIcon(R.drawable.ic_brand_logo)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .build()
        // Id 999 belongs to the ongoing service notification; alert and reply notifications use
        // other id ranges.
        startForeground(999, notif)

        // Load baseline values from prefs
        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        lastKnownUpdatedAt = prefs.getString("notif_last_updated_at", "") ?: ""
        lastKnownNotifId   = prefs.getInt("notif_last_alert_id", 0)

        // A start while the loop already runs replaces its pending post, so one poll chain runs.
        handler.removeCallbacks(pollRunnable)
        handler.post(pollRunnable)
        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // start reloads the baselines from preferences, so values seen earlier are not announced
        // again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops future ticks only; a poll thread that has already started still runs to its end.
        handler.removeCallbacks(pollRunnable)
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            // Network calls cannot run on the main thread, so each tick starts a new thread that
            // runs the reply poll first and the alert poll second.
            Thread {
                pollForNewReplies()
                pollForAlerts()
            }.start()
            // Rescheduled at once on the main thread, so the next tick comes POLL_INTERVAL_MS
            // after this one started, not after the thread finishes.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    // ── Alert notifications ──────────────────────────────────────────────────────
    private fun pollForAlerts() {
        // Any failure, such as no network, bad JSON or a missing field, drops this round silently;
        // the next tick tries again.
        try {
            val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
            val token = prefs.getString("user_token", "") ?: ""
            // With no stored token there is no signed-in user, so nothing is requested.
            if (token.isEmpty()) return

            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/notifications.php?token=$token")
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return
            val json = JSONObject(body)
            // Only a response whose code reads as 0 is processed further.
            if (json.optInt("code") != 0) return

            val data = json.optJSONObject("data") ?: return
            val notifications = data.optJSONArray("notifications") ?: return
            if (notifications.length() == 0) return

            // Element 0 is taken as the newest entry; only its id is compared with the baseline.
            val newest = notifications.getJSONObject(0)
            val notifId = newest.optInt("id", 0)

            // Example: with baseline 5 and newest 7, alert 7 is posted and 7 is stored. With
            // baseline 0 and newest 7, 7 is stored silently. A newest id of 5 or lower does
            // nothing.
            if (notifId > lastKnownNotifId) {
                val isFirstRun = lastKnownNotifId == 0
                lastKnownNotifId = notifId
                prefs.edit().putInt("notif_last_alert_id", lastKnownNotifId).apply()

                if (!isFirstRun) {
                    val title   = newest.optString("title", "RensaVan")
                    val message = newest.optString("message", "You have a new notification.")
                    fireAlertNotification(notifId, title, message)
                }
            }
        } catch (_: Exception) {
            // Fail silently
        }
    }

    private fun fireAlertNotification(notifId: Int, title: String, message: String) {
        val intent = Intent(this, ReportsActivity::class.java).apply {
            putExtra("open_tab", "notifications")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code and the notify id are both notifId + 10000, so each alert gets its own
        // notification and tap intent; alert 42 uses 10042.
        val pendingIntent = PendingIntent.getActivity(
            this, notifId + 10000, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Uses the high-importance reports channel so the alert can pop up, unlike the silent
        // service notification.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID_REPORTS)
            .setSmallIcon(R.drawable.ic_brand_logo)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notifId + 10000, notification)
    }

    private fun pollForNewReplies() {
        try {
            val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
            val token = prefs.getString("user_token", "") ?: ""
            if (token.isEmpty()) return

            val request = Request.Builder()
                .url("${SecurityUtils.getBaseUrl()}/api/my_reports.php?action=get_reports&token=$token")
                .build()

            val response = client.newCall(request).execute()
            val body = response.body?.string() ?: return
            val json = JSONObject(body)
            if (json.optInt("code") != 0) return

            val data = json.optJSONObject("data") ?: return
            val reports = data.optJSONArray("reports") ?: return

            // Find the most recently updated report
            var latestUpdatedAt = ""
            var latestSubject = ""
            var latestMessage = ""
            var latestReportId = -1

            // Picks the report with the greatest updated_at by plain string comparison. Ties keep
            // the earlier entry, and an empty updated_at never wins because nothing sorts above
            // the empty starting value.
            for (i in 0 until reports.length()) {
                val r = reports.getJSONObject(i)
                val updatedAt = r.optString("updated_at", "")
                val latestMsg = r.optString("latest_message", "")
                if (updatedAt > latestUpdatedAt) {
                    latestUpdatedAt = updatedAt
                    latestSubject = r.optString("subject", "Report")
                    latestMessage = latestMsg
                    latestReportId = r.optInt("id", -1)
                }
            }

            // If a new reply arrived, fire notification
            if (latestUpdatedAt.isNotEmpty() && latestUpdatedAt != lastKnownUpdatedAt) {
                // Any difference from the stored value counts as new, whether larger or smaller.
                // On the first run the value is only stored.
                val isFirstRun = lastKnownUpdatedAt.isEmpty()
                lastKnownUpdatedAt = latestUpdatedAt
                prefs.edit().putString("notif_last_updated_at", latestUpdatedAt).apply()

                // Even after the baseline moves, no notification is posted when the winning report
                // has no latest_message or no id.
                if (!isFirstRun && latestMessage.isNotEmpty() && latestReportId != -1) {
                    fireReportReplyNotification(latestReportId, latestSubject, latestMessage)
                }
            }
        } catch (_: Exception) {
            // Fail silently
        }
    }

    private fun fireReportReplyNotification(reportId: Int, subject: String, message: String) {
        val intent = Intent(this, ReportChatActivity::class.java).apply {
            putExtra("report_id", reportId)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code is the report id, so later replies on the same report reuse one tap
        // intent and overwrite it through FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(
            this, reportId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID_REPORTS)
            .setSmallIcon(R.drawable.ic_brand_logo)
            .setContentTitle("Reply on: $subject")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The notify id is 1001 + reportId, so a newer reply on the same report replaces the
        // previous notification; report 3 posts as 1004.
        manager.notify(NOTIF_ID_REPORT_REPLY + reportId, notification)
    }

    private fun createNotificationChannels() {
        // Notification channels exist only from Android 8.0; on earlier versions
        // NotificationCompat ignores the channel ids given to the builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val reportChannel = NotificationChannel(
                CHANNEL_ID_REPORTS,
                "Report Replies",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications when support replies to your reports"
            }

            val generalChannel = NotificationChannel(
                CHANNEL_ID_GENERAL,
                "Background Sync",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Silent background service to keep notifications working"
                setShowBadge(false)
            }

            // Creating a channel that already exists keeps the user's settings for it, so repeated
            // onCreate calls change nothing.
            manager.createNotificationChannel(reportChannel)
            manager.createNotificationChannel(generalChannel)
        }
    }

    /**
     * Returning null means the service cannot be bound; it is driven only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
