/*
 * Checks the start-up screens with the StandIn rule serving the backend. It covers where the
 * splash goes on first run and after onboarding has been seen, with and without a server, and how
 * it handles a newer version, forced or not. It also checks what onboarding's button opens
 * depending on the login flag. splashNext builds a new splash on each call and keeps it in splash,
 * so a later step can read what that splash starts once its dialog is closed.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartScreensTest {
    @get:Rule val standIn = StandIn()

    private lateinit var splash: SplashActivity

    /** Launches the splash as the launcher does and returns the screen it opens, or null if it stays (update dialog). */
    private fun splashNext(): Intent? {
        splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: Intent? = null
        waitFor("the splash to move on") {
            // Advances 100 ms per poll so the splash's delayed steps run. The poll ends once a
            // screen starts or an update dialog is showing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            next = shadowOf(splash).nextStartedActivity
            next != null || ShadowDialog.getLatestDialog()?.isShowing == true
        }
        return next
    }

    @Test
    fun splashOpensOnboardingOnFirstRunThenMainEvenWithoutServer() {
        // Fresh preferences have no has_seen_onboarding flag, so the first run goes to onboarding.
        // The version check has already been requested by then.
        assertEquals(OnboardingActivity::class.java.name, splashNext()!!.component!!.className)
        assertTrue(standIn.stub.requests.any { "action=check_update" in it })
        prefs().edit().putBoolean("has_seen_onboarding", true).commit()
        // With the server stopped, the next splash still reaches MainActivity once onboarding has
        // been marked as seen.
        standIn.stub.stop()
        assertEquals(MainActivity::class.java.name, splashNext()!!.component!!.className)
    }

    @Test
    fun newerVersionShowsUpdateDialogWithoutLaterWhenForced() {
        // The test expects version code 7 to count as newer than the app, so the update dialog
        // appears.
        standIn.stub.latestVersionCode = 7
        standIn.stub.forceUpdate = true
        // null means the splash stayed on its dialog rather than starting a screen.
        assertNull(splashNext())
        val forced = ShadowDialog.getLatestDialog()
        assertEquals("Update available", forced.findViewById<android.widget.TextView>(R.id.update_title).text.toString())
        assertEquals(View.GONE, forced.findViewById<View>(R.id.btn_later).visibility)
        // Dismissed so that the next splash's dialog becomes the latest one.
        forced.dismiss()

        standIn.stub.forceUpdate = false
        assertNull(splashNext())
        val later = ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_later)
        assertEquals(View.VISIBLE, later.visibility)
        later.performClick()
        // One second of clock lets the navigation after Later run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Later continues to onboarding because has_seen_onboarding is still unset in this test.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun onboardingScrollsItselfAndGetStartedOpensAuthOrMainWhenSignedIn() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val grid = onboarding.findViewById<RecyclerView>(R.id.rv_onboarding_grid)
        val before = grid.computeVerticalScrollOffset()
        // One second of looper time is enough for the grid to scroll by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(grid.computeVerticalScrollOffset() > before)
        onboarding.findViewById<View>(R.id.btn_get_started).performClick()
        // The flag is already stored when the click returns, before the next screen opens.
        assertTrue(prefs().getBoolean("has_seen_onboarding", false))
        assertEquals(AuthActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)

        // With is_logged_in set, a new onboarding sends Get Started to MainActivity instead of
        // AuthActivity.
        prefs().edit().putBoolean("is_logged_in", true).commit()
        val again = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        again.findViewById<View>(R.id.btn_get_started).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
    }
}
