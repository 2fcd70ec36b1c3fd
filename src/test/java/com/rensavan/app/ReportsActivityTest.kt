/*
 * Drives ReportsActivity's two tabs against StandIn's stub. Unread state lives in prefs:
 * "read_report_<id>" holds the updatedAt last seen, and "read_notif_<id>" marks a notification as
 * read. The test seeds these so that exactly one report and one notification count as unread. It
 * then checks the badges and rows, switches the shared RecyclerView to the notifications adapter
 * and back, and submits a new report through the dialog.
 */
package com.rensavan.app

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportsActivityTest {
    @get:Rule val standIn = StandIn()

    @Test
    fun showsReportsAndNotificationsWithUnreadBadgesAndSubmitsANewReport() {
        val stub = standIn.stub
        standIn.signIn("ann@example.com")
        val seen = stub.accounts.newReport("ann@example.com", "Subtitles missing", "No English subtitles")
        val answered = stub.accounts.newReport("ann@example.com", "Buffering", "Video stops at 10 min")
        stub.supportReply(answered.id, "Try 480p while we check", "In Progress")
        val oldNotif = stub.addNotification("Welcome", "Thanks for joining", "info")
        stub.addNotification("Maintenance", "Down tonight at 22:00", "alert")
        // The seen report's stored updatedAt equals its current one, so it counts as read. The
        // answered report has no key and the Maintenance alert is not marked, so those two give
        // the "1" on each badge.
        prefs().edit().putString("read_report_${seen.id}", seen.updatedAt)
            .putBoolean("read_notif_$oldNotif", true).commit()

        val activity = Robolectric.buildActivity(ReportsActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_reports)
        val badgeReports = activity.findViewById<TextView>(R.id.badge_reports)
        val badgeNotifs = activity.findViewById<TextView>(R.id.badge_notifications)
        waitFor("reports and badges") {
            rv.adapter?.itemCount == 2 && badgeReports.visibility == View.VISIBLE && badgeNotifs.visibility == View.VISIBLE
        }
        assertEquals("1", badgeReports.text.toString())
        assertEquals("1", badgeNotifs.text.toString())
        val rows = rv.rows()
        // Uses the receiver only for its id, so a view found in the activity names the matching
        // view inside the given row.
        fun TextView.of(row: Int) = rows[row].findViewById<TextView>(id).text.toString()
        assertEquals("Buffering", activity.findViewById<TextView>(R.id.tv_report_subject).of(0))
        assertEquals("In Progress", activity.findViewById<TextView>(R.id.tv_report_status).of(0))
        assertEquals("Try 480p while we check", rows[0].findViewById<TextView>(R.id.tv_report_preview).text.toString())
        // Only the answered report's row shows the unread dot.
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.dot_unread).visibility)
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.dot_unread).visibility)

        activity.findViewById<Button>(R.id.btn_tab_notifications).performClick()
        // Both tabs share one RecyclerView, and the tab click swaps in notificationsAdapter.
        waitFor("notifications tab") { rv.adapter === activity.notificationsAdapter && rv.adapter?.itemCount == 2 }
        // Opening the notifications tab marks them read and hides the badge.
        waitFor("notification badge cleared") { badgeNotifs.visibility == View.GONE }
        assertEquals("Maintenance", rv.rows()[0].findViewById<TextView>(R.id.tv_notification_title).text.toString())

        activity.findViewById<Button>(R.id.btn_tab_reports).performClick()
        activity.findViewById<View>(R.id.fab_new_report).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_report_subject).setText("App crashes")
        dialog.findViewById<EditText>(R.id.et_report_message).setText("On the downloads tab")
        dialog.findViewById<Button>(R.id.btn_submit_report).performClick()
        // After submitting, the list is back on reportsAdapter with the new report as a third row.
        waitFor("new report listed") { rv.adapter === activity.reportsAdapter && rv.adapter?.itemCount == 3 }
        assertEquals("Report submitted successfully", ShadowToast.getTextOfLatestToast())
        // The dialog's message becomes the new report's first reply text.
        assertEquals("On the downloads tab", stub.accounts.reports.single { it.subject == "App crashes" }.replies[0].second)
    }
}
