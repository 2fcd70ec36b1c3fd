/*
 * Drives MainActivity under Robolectric to check its bottom-bar navigation, a recreate, the
 * OPEN_TAB extra and what it starts on launch. Each test builds the activity with setup() and taps
 * a nav button or sends back presses. It then runs executePendingTransactions, so the fragment
 * switch has happened before shownTab() reads which tab is visible. A tab's highlight is checked
 * by comparing its button's colorFilter with a SRC_ATOP filter of pica_cyan when selected or
 * pica_muted when not.
 */
package com.rensavan.app

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Only the profile sync test uses this rule, through its signIn and stub.
     */
    @get:Rule val standIn = StandIn()

    @Test
    fun tabsKeepTheirFragmentsAndBackGoesHomeThenNeedsASecondPress() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Captured before any switch, so the later assertSame proves the home fragment was kept
        // rather than made again.
        val home = main.supportFragmentManager.findFragmentByTag("home")
        val search = main.findViewById<ImageButton>(R.id.nav_btn_search)
        search.performClick()
        // The click only queues the fragment transaction, and this runs it before shownTab()
        // looks.
        main.supportFragmentManager.executePendingTransactions()
        assertEquals("search", main.shownTab())
        assertEquals(PorterDuffColorFilter(main.getColor(R.color.pica_cyan), PorterDuff.Mode.SRC_ATOP), search.colorFilter)

        // A back press on a tab other than home switches to home instead of leaving the app.
        main.onBackPressedDispatcher.onBackPressed()
        main.supportFragmentManager.executePendingTransactions()
        assertEquals("home", main.shownTab())
        assertSame(home, main.supportFragmentManager.findFragmentByTag("home"))
        assertEquals(PorterDuffColorFilter(main.getColor(R.color.pica_muted), PorterDuff.Mode.SRC_ATOP), search.colorFilter)
        // On home, the first press only shows the toast and leaves the activity open; the next
        // press finishes it.
        main.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun afterARecreateTheRestoredTabIsLitAndHiddenWhenAnotherIsChosen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<ImageButton>(R.id.nav_btn_search).performClick()
        // recreate() rebuilds the activity from saved state, and the search tab chosen before it
        // must come back lit.
        val main = controller.recreate().get()
        val search = main.findViewById<ImageButton>(R.id.nav_btn_search)
        assertEquals(PorterDuffColorFilter(main.getColor(R.color.pica_cyan), PorterDuff.Mode.SRC_ATOP), search.colorFilter)
        // Choosing home must hide the restored search fragment and clear its tint. If two tab
        // fragments stayed visible, the single() in shownTab would throw.
        main.findViewById<ImageButton>(R.id.nav_btn_home).performClick()
        main.supportFragmentManager.executePendingTransactions()
        assertEquals("home", main.shownTab())
        assertEquals(PorterDuffColorFilter(main.getColor(R.color.pica_muted), PorterDuff.Mode.SRC_ATOP), search.colorFilter)
    }

    @Test
    fun openTabDownloadsOpensTheDownloadsTab() {
        // The OPEN_TAB extra picks the tab the activity starts on.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("OPEN_TAB", "downloads")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        main.supportFragmentManager.executePendingTransactions()
        assertEquals("downloads", main.shownTab())
    }

    @Test
    fun startsTheNotificationServiceAndSyncsTheProfile() {
        standIn.signIn("fay@example.com", name = "Fay")
        standIn.stub.setCredits("fay@example.com", 9)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(NotificationService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        // The sync is asynchronous, so the name from the account is awaited before checking that
        // the 9 credits set on the stub were cached as well.
        waitFor("the profile sync") { prefs().getString("user_name", "") == "Fay" }
        assertEquals(9, prefs().getInt("cached_credits", 0))
    }
}
