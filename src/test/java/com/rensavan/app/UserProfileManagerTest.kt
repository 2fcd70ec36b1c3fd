/*
 * Checks UserProfileManager.syncProfile against the StandIn backend. With a valid session it
 * returns true and writes the profile into preferences; when the token is refused it returns false
 * and writes nothing. syncProfile is a suspend function, so runBlocking waits for it.
 */
package com.rensavan.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UserProfileManagerTest {
    @get:Rule val standIn = StandIn()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun syncProfileStoresWhatGetProfileReturns() {
        standIn.signIn("ann@example.com", name = "Ann Lee")
        // A paid plan is expected to be stored as the status "active".
        standIn.stub.setPlanPaid("ann@example.com")
        standIn.stub.setCredits("ann@example.com", 7)
        val account = standIn.stub.account("ann@example.com")!!

        assertTrue(runBlocking { UserProfileManager.syncProfile(app) })
        val p = prefs()
        assertEquals("Ann Lee", p.getString("user_name", null))
        assertEquals("active", p.getString("subscription_status", null))
        assertEquals(7, p.getInt("cached_credits", -1))
        // The expiry and member date are compared with the stub's own account values rather than
        // fixed text.
        assertEquals(account.planExpires, p.getString("cached_expiry", null))
        assertEquals(account.createdAt, p.getString("cached_member", null))
    }

    @Test
    fun aFreeAccountReadsExpiredAndARefusedSessionStoresNothing() {
        standIn.signIn("bob@example.com")
        assertTrue(runBlocking { UserProfileManager.syncProfile(app) })
        // An account that never paid reads "free" with expiry "Expired", and starts with 3 credits
        // on the stub.
        assertEquals("free", prefs().getString("subscription_status", null))
        assertEquals("Expired", prefs().getString("cached_expiry", null))
        assertEquals(3, prefs().getInt("cached_credits", -1))

        // Clearing everything except a stale token and the email means any value found later could
        // only come from syncProfile.
        prefs().edit().clear().putString("user_token", "stale").putString("user_email", "bob@example.com").commit()
        assertFalse(runBlocking { UserProfileManager.syncProfile(app) })
        // null shows that the refused sync stored no status.
        assertNull(prefs().getString("subscription_status", null))
    }
}
