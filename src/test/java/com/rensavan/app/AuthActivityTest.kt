/*
 * Drives the sign-in screen under Robolectric against a backend stub held by a JUnit rule. It
 * covers sign-in, sign-up confirmed by an emailed code, both password-reset paths, the guest skip
 * and the local field checks. Each test builds a fresh AuthActivity, types and clicks through the
 * small view helpers, then polls with waitFor until a visible error, a toast, a started activity
 * or a change in the stub's accounts shows the outcome. Results are checked in two places: the
 * preferences the activity writes and the account records the stub keeps.
 */
package com.rensavan.app

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthActivityTest {
    @get:Rule val standIn = StandIn()
    /**
     * A getter rather than a stored value, so every use goes to the rule's current stub instead of
     * one captured when the test object was built.
     */
    private val stub get() = standIn.stub
    /**
     * Set by open(); helpers whose root defaults to the window read the activity opened last.
     */
    private lateinit var auth: AuthActivity

    private fun open() = Robolectric.buildActivity(AuthActivity::class.java).setup().get().also { auth = it }
    /**
     * Fields inside a dialog live in the dialog's own window, so callers pass dialog() as root for
     * those; the default only reaches the activity's views.
     */
    private fun type(id: Int, text: String, root: View = auth.window.decorView) = root.findViewById<EditText>(id).setText(text)
    private fun click(id: Int, root: View = auth.window.decorView) = root.findViewById<View>(id).performClick()
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * Error text counts only while the view is visible, so text left in a hidden view from an
     * earlier attempt can't satisfy a check.
     */
    private fun error() = auth.findViewById<TextView>(R.id.auth_error).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
    /**
     * Moves the main looper's clock on by 100 ms so delayed posts can run; it is called inside a
     * poll, so each round advances time.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Signs in from a fresh AuthActivity; returns the error shown, or "" once MainActivity is opened. */
    private fun signIn(email: String, password: String): String {
        open()
        type(R.id.auth_email, email)
        type(R.id.auth_password, password)
        click(R.id.btn_auth)
        // Either outcome ends the wait. peekNextStartedActivity leaves the start queued, so the
        // assertion below can still take it.
        waitFor("the sign-in answer") { error().isNotEmpty() || shadowOf(auth).peekNextStartedActivity() != null }
        if (error().isNotEmpty()) return error()
        // nextStartedActivity removes the intent from the queue, so a later signIn in the same
        // test waits for a fresh start rather than seeing this one.
        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        return ""
    }

    @Test
    fun signInStoresTheSessionAndOpensMainAndAWrongPasswordShowsTheServersMessage() {
        stub.createAccount("ann@example.com", "secret123", "Ann")
        // The wrong password shows the server's message as sent, and no token may be stored.
        assertEquals("Incorrect email or password.", signIn("ann@example.com", "wrong-pass"))
        assertNull(prefs().getString("user_token", null))

        // On success, the stored token must resolve to the same account at the stub, and the
        // email, name and logged-in flag are saved alongside it.
        assertEquals("", signIn("ann@example.com", "secret123"))
        val token = prefs().getString("user_token", "")
        assertEquals("ann@example.com", stub.accounts.byToken(token)?.email)
        assertEquals("ann@example.com", prefs().getString("user_email", ""))
        assertEquals("Ann", prefs().getString("user_name", ""))
        assertTrue(prefs().getBoolean("is_logged_in", false))
    }

    @Test
    fun signUpWithTheEmailedCodeCreatesTheAccountAndAWrongCodeIsRefused() {
        open()
        click(R.id.tab_signup)
        type(R.id.auth_name, "Ben")
        type(R.id.auth_email, "ben@example.com")
        type(R.id.auth_password, "secret123")
        type(R.id.auth_confirm_password, "secret123")
        auth.findViewById<android.widget.CheckBox>(R.id.auth_terms_checkbox).isChecked = true
        // The six fields get "text 0" to "text 5". Questions sit at the even indices, so the
        // account should keep "text 0", "text 2" and "text 4".
        listOf(R.id.auth_sec_q1, R.id.auth_sec_a1, R.id.auth_sec_q2, R.id.auth_sec_a2, R.id.auth_sec_q3, R.id.auth_sec_a3)
            .forEachIndexed { i, id -> type(id, "text $i") }
        click(R.id.btn_auth)
        // The sent toast comes first, so that it can't follow the refusal's.
        waitFor("the code to be sent") { ShadowToast.getTextOfLatestToast() == "A new code has been sent" }
        val code = stub.lastOtp("ben@example.com")!!

        // Picks a six-digit code that differs from the real one: if the emailed code is 111111 the
        // wrong one is 222222, otherwise it is 111111.
        type(R.id.et_register_otp, if (code == "111111") "222222" else "111111", dialog())
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Invalid code." }
        // A refused code must not create the account.
        assertNull(stub.account("ben@example.com"))

        type(R.id.et_register_otp, code, dialog())
        // tick runs inside the poll, so virtual time advances on each round and the delayed work
        // after the correct code, ending with MainActivity's start, can run.
        waitFor("MainActivity") { tick(); shadowOf(auth).peekNextStartedActivity() != null }
        assertEquals(listOf("text 0", "text 2", "text 4"), stub.account("ben@example.com")!!.questions)
        assertEquals("ben@example.com", stub.accounts.byToken(prefs().getString("user_token", ""))?.email)
    }

    @Test
    fun resetByEmailedCodeChangesThePassword() {
        stub.createAccount("cat@example.com", "old-secret")
        open()
        type(R.id.auth_email, "cat@example.com")
        click(R.id.auth_forgot_password)
        // The forgot-password click uses the email typed into the main form; the wait ends once
        // the stub has recorded a code for that address.
        waitFor("the code to be sent") { stub.lastOtp("cat@example.com") != null }
        type(R.id.et_dialog_otp, stub.lastOtp("cat@example.com")!!, dialog())
        // The new-password fields appear only after the code is accepted.
        waitFor("the new-password fields") { dialog().findViewById<View>(R.id.layout_new_password).visibility == View.VISIBLE }
        type(R.id.et_dialog_new_pass_otp, "new-secret", dialog())
        click(R.id.btn_dialog_reset_otp, dialog())
        waitFor("the reset") { stub.account("cat@example.com")!!.password == "new-secret" }
        // The reset is proved by signing in from a fresh activity with the new password.
        assertEquals("", signIn("cat@example.com", "new-secret"))
    }

    @Test
    fun resetBySecurityAnswersChangesThePassword() {
        stub.createAccount("dan@example.com", "old-secret", questions = listOf("Q one", "Q two", "Q three"), answers = listOf("a", "b", "c"))
        open()
        type(R.id.auth_email, "dan@example.com")
        click(R.id.auth_forgot_password)
        // The security fallback fetches the account's questions; the wait ends when the first one
        // is shown.
        click(R.id.btn_fallback_security, dialog())
        waitFor("the questions") { dialog().findViewById<TextView>(R.id.tv_dialog_q1)?.text?.toString() == "Q one" }
        listOf(R.id.et_dialog_a1 to "a", R.id.et_dialog_a2 to "b", R.id.et_dialog_a3 to "c", R.id.et_dialog_new_pass to "new-secret")
            .forEach { (id, text) -> type(id, text, dialog()) }
        click(R.id.btn_dialog_reset, dialog())
        waitFor("the reset") { stub.account("dan@example.com")!!.password == "new-secret" }
        assertEquals("", signIn("dan@example.com", "new-secret"))
    }

    @Test
    fun skipOpensMainAsAGuest() {
        open()
        click(R.id.btn_skip_auth)
        // The guest path starts MainActivity without writing any token.
        assertEquals(MainActivity::class.java.name, shadowOf(auth).nextStartedActivity.component!!.className)
        assertFalse(prefs().contains("user_token"))
    }

    @Test
    fun fieldErrorsShowBeforeAnyRequest() {
        // Validation runs in this order. First an empty email is refused, then a password shorter
        // than 6 ("12345" has 5). On sign-up, a mismatched confirmation comes next, then the
        // unchecked terms box.
        open()
        click(R.id.btn_auth)
        assertEquals("Please enter your email", error())
        type(R.id.auth_email, "eve@example.com")
        type(R.id.auth_password, "12345")
        click(R.id.btn_auth)
        assertEquals("Password must be at least 6 characters", error())
        click(R.id.tab_signup)
        type(R.id.auth_name, "Eve")
        type(R.id.auth_password, "secret123")
        type(R.id.auth_confirm_password, "secret124")
        click(R.id.btn_auth)
        assertEquals("Passwords do not match", error())
        type(R.id.auth_confirm_password, "secret123")
        click(R.id.btn_auth)
        assertEquals("Please accept the Terms & Conditions", error())
        // All four errors come from local checks, so the stub has logged no request.
        assertTrue(stub.requests.isEmpty())
    }
}
