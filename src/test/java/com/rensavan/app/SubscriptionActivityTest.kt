/*
 * Exercises SubscriptionActivity's pay button against the StandIn backend, reading the stub's
 * recorded payments to see what was sent. One test pays as a signed-in user and checks the chosen
 * plan and method. The other clicks with no stored email, then with an email that has no account.
 */
package com.rensavan.app

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    @get:Rule val standIn = StandIn()

    @Test
    fun payingInitiatesTheChosenPlanAndMethodButThePlanStaysUnpaid() {
        // signIn stores the token and email in the preferences the activity reads.
        standIn.signIn("ann@example.com")
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.card_monthly).performClick()
        activity.findViewById<View>(R.id.btn_airtel).performClick()
        // Tapping the monthly card also checks its radio button.
        assertTrue(activity.findViewById<RadioButton>(R.id.radio_monthly).isChecked)
        val pay = activity.findViewById<View>(R.id.btn_pay)
        val status = activity.findViewById<TextView>(R.id.tv_pay_status)
        pay.performClick()
        // The status view becomes visible only after the server's answer, so the wait covers the
        // network round trip.
        waitFor("payment status") { status.visibility == View.VISIBLE }

        assertTrue(status.text.contains("Payment initiated!"))
        assertFalse(pay.isEnabled)
        // single() also asserts that exactly one payment was recorded.
        val payment = standIn.stub.accounts.payments.single()
        assertEquals(listOf("ann@example.com", "monthly", "airtel", "initiated"),
            listOf(payment.email, payment.plan, payment.method, payment.status))
    }

    @Test
    fun withoutAnEmailNothingIsSentAndARefusalReenablesTheButton() {
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        val pay = activity.findViewById<View>(R.id.btn_pay)
        pay.performClick()
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast())
        // Without an email the click sends no request at all; the stub's log stays empty.
        assertTrue(standIn.stub.requests.isEmpty())

        // This email has no account on the stub, so the server refuses it.
        prefs().edit().putString("user_email", "nobody@example.com").commit()
        val status = activity.findViewById<TextView>(R.id.tv_pay_status)
        pay.performClick()
        waitFor("refusal shown") { status.visibility == View.VISIBLE }
        // After a refusal the button is enabled again, unlike after a payment is initiated.
        assertTrue(pay.isEnabled)
        assertFalse(status.text.contains("initiated"))
        assertTrue(standIn.stub.accounts.payments.isEmpty())
    }
}
