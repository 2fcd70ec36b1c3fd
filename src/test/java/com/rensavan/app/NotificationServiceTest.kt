/*
 * Checks NotificationService's polling against the stub backend under Robolectric. The test signs
 * in through StandIn, seeds one report and one alert, then starts the service twice. The first
 * poll only stores the newest alert id and the report's updatedAt under "notif_last_alert_id" and
 * "notif_last_updated_at", and posts nothing. After a new alert and a support reply are added,
 * advancing the main looper fires the next poll, which posts one notification for each. The
 * request count then shows that both starts share one poll chain.
 */
package com.rensavan.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NotificationServiceTest {
    @get:Rule val standIn = StandIn()

    @Test
    fun pollPostsANotificationForANewAlertAndANewReply() {
        val stub = standIn.stub
        standIn.signIn("ann@example.com")
        val report = stub.accounts.newReport("ann@example.com", "Buffering", "Video stops at 10 min")
        val oldAlert = stub.addNotification("Welcome", "Thanks for joining", "info")
        // The shadow lets the test read posted notifications back by their id.
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        // A second start (each app launch calls start()) must not add a second poll chain.
        Robolectric.buildService(NotificationService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        // The first poll only records what is already there.
        waitFor("baseline") { prefs().getInt("notif_last_alert_id", 0) == oldAlert && prefs().getString("notif_last_updated_at", "") == report.updatedAt }
        assertEquals(null, manager.getNotification(10000 + oldAlert))

        val alert = stub.addNotification("Maintenance", "Down tonight at 22:00", "alert")
        stub.supportReply(report.id, "Fixed, please retry")
        // Moving the main looper clock on by 60 s runs the scheduled tick, whose poll sees the new
        // alert and the new reply.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        // Alerts post under 10000 plus the alert id and replies under 1001 plus the report id, so
        // a report with id 1 is looked up as 1002.
        waitFor("both notifications") { manager.getNotification(10000 + alert) != null && manager.getNotification(1001 + report.id) != null }

        fun Notification.texts() = listOf(extras.getString(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(listOf("Maintenance", "Down tonight at 22:00"), manager.getNotification(10000 + alert).texts())
        assertEquals(listOf("Reply on: Buffering", "Fixed, please retry"), manager.getNotification(1001 + report.id).texts())
        // Each start polls at once, then the 60 s tick polls once: one chain, not one per start.
        Thread.sleep(300)
        assertEquals(3, stub.requests.count { "/api/notifications.php" in it })
    }
}
