/*
 * Opens ReportChatActivity with the report id as the "report_id" extra and checks it against
 * StandIn's stub. The thread loads as one row per message, and sending adds a reply. A report with
 * a closing status hides the input, and another account's report closes the screen with a toast.
 */
package com.rensavan.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReportChatActivityTest {
    @get:Rule val standIn = StandIn()

    /**
     * Each call builds a new activity through resume, so a second open in one test leaves the
     * first one running.
     */
    private fun open(reportId: Int) = Robolectric.buildActivity(ReportChatActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), ReportChatActivity::class.java).putExtra("report_id", reportId)).setup().get()

    @Test
    fun showsTheThreadAndSendsAReply() {
        standIn.signIn("ann@example.com")
        val report = standIn.stub.accounts.newReport("ann@example.com", "Buffering", "Video stops at 10 min")
        standIn.stub.supportReply(report.id, "Which title?")

        val activity = open(report.id)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_chat)
        waitFor("thread") { rv.adapter?.itemCount == 2 }
        assertEquals("Buffering", activity.supportActionBar?.title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_input).visibility)
        val rows = rv.rows()
        // The rows come in order: the report's own message ("You •"), then the support reply
        // ("Support •").
        assertTrue(rows[0].findViewById<TextView>(R.id.tv_sender).text.startsWith("You •"))
        assertEquals("Which title?", rows[1].findViewById<TextView>(R.id.tv_message).text.toString())
        assertTrue(rows[1].findViewById<TextView>(R.id.tv_sender).text.startsWith("Support •"))

        activity.findViewById<EditText>(R.id.et_message).setText("Skyline Pursuit")
        activity.findViewById<View>(R.id.btn_send).performClick()
        waitFor("reply shown") { rv.adapter?.itemCount == 3 }
        // The stub keeps each message as a sender and text pair; index 2 is the third, after the
        // opening message and the support reply.
        assertEquals("User" to "Skyline Pursuit", report.replies[2].let { it.first to it.second })
    }

    @Test
    fun closedReportLocksInputAndAForeignReportClosesTheScreen() {
        standIn.signIn("ann@example.com")
        val fixed = standIn.stub.accounts.newReport("ann@example.com", "Login loop", "Keeps asking")
        // The third argument is the status; "Fixed" appears in the closed banner and hides the
        // input.
        standIn.stub.supportReply(fixed.id, "Fixed in the last update", "Fixed")
        val activity = open(fixed.id)
        val closed = activity.findViewById<TextView>(R.id.tv_closed)
        waitFor("closed banner") { closed.visibility == View.VISIBLE }
        assertTrue(closed.text.contains("Fixed"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_input).visibility)

        val other = standIn.stub.accounts.newReport("bob@example.com", "Not yours", "Private")
        val foreign = open(other.id)
        // A report owned by another account fails to load, and the activity finishes itself.
        waitFor("screen closed") { foreign.isFinishing }
        assertEquals("Failed to load chat", ShadowToast.getTextOfLatestToast())
    }
}
