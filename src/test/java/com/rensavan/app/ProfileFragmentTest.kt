/*
 * Exercises MainActivity's profile tab against StandIn's stub. profile() can sign gus in, runs the
 * setup code, builds MainActivity, taps the profile nav button and returns the fragment's view.
 * Tests then click rows and check the result: the activity started (through Robolectric's
 * started-activity queue), the dialog shown, the prefs written or the stub account's state.
 * Server-side effects arrive after the backend call returns, so they are awaited with waitFor.
 */
package com.rensavan.app

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {
    @get:Rule val standIn = StandIn()
    private val stub get() = standIn.stub
    private lateinit var main: MainActivity
    private lateinit var token: String

    /** Signs gus in as the app would (unless [before] is null), runs [before], opens the main screen and its profile tab. */
    private fun profile(before: (() -> Unit)? = {}): View {
        // Only a non-null [before] signs in, so profile(null) opens the tab as a guest.
        if (before != null) token = standIn.signIn("gus@example.com", name = "Gus")
        before?.invoke()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.nav_btn_profile).performClick()
        // Commits the tab switch now, so the fragment tagged "profile" exists; !! fails the test
        // if it does not.
        main.supportFragmentManager.executePendingTransactions()
        return main.supportFragmentManager.findFragmentByTag("profile")!!.requireView()
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * nextStartedActivity removes the intent it returns, so successive calls match the clicks in
     * order.
     */
    private fun started(): Intent = shadowOf(main).nextStartedActivity

    @Test
    fun showsGetProfilesValuesAndLogsOutAnotherDevice() {
        // The seeding runs before MainActivity is built, so the first profile load already sees
        // it.
        val view = profile {
            stub.setCredits("gus@example.com", 4)
            stub.setPlanPaid("gus@example.com")
            stub.accounts.signIn(stub.account("gus@example.com")!!, "Tablet")
            stub.accounts.newPayment("gus@example.com", "weekly", "mtn", 5000)
        }
        val devices = view.findViewById<ViewGroup>(R.id.ll_devices_container)
        // There are two rows: the session made by signIn and the "Tablet" one.
        waitFor("get_profile") { devices.childCount == 2 }
        assertEquals("Gus", view.text(R.id.tv_username))
        assertEquals("gus@example.com", view.text(R.id.tv_email))
        assertEquals("Premium Member", view.text(R.id.tv_sub_status))
        assertEquals("4", view.text(R.id.tv_val_credits))
        assertEquals(stub.account("gus@example.com")!!.planExpires, view.text(R.id.tv_val_expire))
        assertEquals("Test device - 127.0.0.1 (This Device)", devices.getChildAt(0).text(R.id.tv_device_id))
        val other = devices.getChildAt(1)
        assertEquals("Tablet - 127.0.0.1", other.text(R.id.tv_device_id))
        other.findViewById<View>(R.id.btn_logout_device).performClick()
        waitFor("logout_device") { stub.account("gus@example.com")!!.devices.size == 1 }
        view.findViewById<View>(R.id.row_payment_history).performClick()
        // The row root is two parents above its pack text view, so the texts below all come from
        // that one row.
        val history = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_tx_pack).parent.parent as View
        assertEquals(listOf("weekly", "5000", "initiated"), listOf(R.id.tv_tx_pack, R.id.tv_tx_amount, R.id.tv_tx_status).map { history.text(it) })
    }

    @Test
    fun logOutClearsTheSessionStopsTheServiceAndOpensAuth() {
        val view = profile()
        assertEquals("LOG OUT", view.text(R.id.btn_logout_main))
        view.findViewById<View>(R.id.btn_logout_main).performClick()
        assertFalse(prefs().contains("user_token"))
        // The default is true, so this passes only when is_logged_in is stored as false, not
        // merely removed.
        assertFalse(prefs().getBoolean("is_logged_in", true))
        // Logging out also stops the polling NotificationService.
        assertEquals(NotificationService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
        val auth = started()
        assertEquals(AuthActivity::class.java.name, auth.component!!.className)
        // CLEAR_TASK removes MainActivity from the task under the auth screen.
        assertTrue(auth.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The server-side logout of this device arrives after the local state is already cleared.
        waitFor("logout_this_device") { stub.account("gus@example.com")!!.devices.isEmpty() }
    }

    @Test
    fun guestSeesLogInWhichOpensAuth() {
        val view = profile(null)
        assertEquals("Guest", view.text(R.id.tv_username))
        assertEquals("LOG IN", view.text(R.id.btn_logout_main))
        view.findViewById<View>(R.id.btn_logout_main).performClick()
        assertEquals(AuthActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun changePasswordReachesTheServer() {
        profile().findViewById<View>(R.id.row_change_password).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_old_password).setText("secret123")
        dialog.findViewById<EditText>(R.id.et_new_password).setText("brand-new")
        dialog.findViewById<View>(R.id.btn_submit_password).performClick()
        waitFor("change_password_mobile") { !dialog.isShowing }
        assertEquals("brand-new", stub.account("gus@example.com")!!.password)
    }

    @Test
    fun adultContentNeedsThe18Confirmation() {
        val switch = profile().findViewById<SwitchCompat>(R.id.switch_adult_content)
        switch.performClick()
        // Tapping the switch alone leaves it off until the 18+ dialog is confirmed.
        assertFalse(switch.isChecked)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm_18).performClick()
        assertTrue(switch.isChecked)
        assertTrue(prefs().getBoolean("pref_allow_adult", false))
    }

    @Test
    fun feedbackCreatesAReportAndOpensReports() {
        profile().findViewById<View>(R.id.row_feedback).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_dialog_subject).setText("No sound")
        dialog.findViewById<EditText>(R.id.et_dialog_message).setText("The film plays without sound.")
        dialog.findViewById<View>(R.id.btn_dialog_send).performClick()
        // The reports screen opens only after the create call returns.
        waitFor("my_reports create") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ReportsActivity::class.java.name, started().component!!.className)
        assertEquals("No sound", stub.accounts.reports.single().subject)
    }

    @Test
    fun rowsOpenTheirScreensAndThePaymentScreen() {
        val view = profile()
        view.findViewById<View>(R.id.row_credits).performClick()
        val pay = started()
        assertEquals(SubscriptionActivity::class.java.name, pay.component!!.className)
        // The payment screen receives the session token as an extra.
        assertEquals(token, pay.getStringExtra("user_token"))
        view.findViewById<View>(R.id.row_my_list).performClick()
        // My list opens a category screen whose URL ends with the action and the token.
        assertTrue(started().getStringExtra("category_url")!!.endsWith("action=get_my_list&token=$token"))
        view.findViewById<View>(R.id.row_watch_history).performClick()
        assertEquals(WatchHistoryActivity::class.java.name, started().component!!.className)
        view.findViewById<View>(R.id.row_terms).performClick()
        assertEquals("${standIn.base}/terms.php", started().getStringExtra("url"))
        view.findViewById<View>(R.id.row_downloads).performClick()
        // Downloads switches tabs in place, so the "downloads" fragment becomes the visible one.
        main.supportFragmentManager.executePendingTransactions()
        assertFalse(main.supportFragmentManager.findFragmentByTag("downloads")!!.isHidden)
    }
}
