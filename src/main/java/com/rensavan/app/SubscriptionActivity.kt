/*
 * Lets the user pick a plan and a mobile-money method, then posts both, with the stored email, to
 * the checkout endpoint. Two string fields hold the current choices and are read only when Pay is
 * pressed. The Pay handler checks for an email, disables the button and launches a coroutine on
 * the activity's scope. The request runs on the IO dispatcher, while parsing and view updates
 * happen on Main. A success leaves the button disabled, showing a waiting text. A failure or an
 * exception re-enables it, and onDestroy cancels the scope.
 */
package com.rensavan.app

import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class SubscriptionActivity : AppCompatActivity() {

    /**
     * These starting values are sent if Pay is tapped before any plan card or method button.
     */
    private var selectedPlan = "weekly"
    private var selectedMethod = "mtn"
    private val client = NetworkModule.client
    /**
     * The Main dispatcher lets code inside launch touch views directly. SupervisorJob keeps one
     * failed child from cancelling the scope for later taps.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        // Back button
        findViewById<View>(R.id.sub_back).setOnClickListener { finish() }

        // Plan selection
        val cardWeekly  = findViewById<View>(R.id.card_weekly)
        val cardMonthly = findViewById<View>(R.id.card_monthly)
        val radioWeekly  = findViewById<RadioButton>(R.id.radio_weekly)
        val radioMonthly = findViewById<RadioButton>(R.id.radio_monthly)

        // Each card sets its plan, checks its own radio, unchecks the other by hand and swaps the
        // two backgrounds, so exactly one card looks selected after any tap.
        cardWeekly.setOnClickListener {
            selectedPlan = "weekly"
            radioWeekly.isChecked = true
            radioMonthly.isChecked = false
            // Update card visuals
            cardWeekly.setBackgroundResource(R.drawable.bg_plan_selected)
            cardMonthly.setBackgroundResource(R.drawable.bg_panel_card)
        }
        cardMonthly.setOnClickListener {
            selectedPlan = "monthly"
            radioMonthly.isChecked = true
            radioWeekly.isChecked = false
            cardMonthly.setBackgroundResource(R.drawable.bg_plan_selected)
            cardWeekly.setBackgroundResource(R.drawable.bg_panel_card)
        }

        // Payment method
        val btnMtn    = findViewById<MaterialButton>(R.id.btn_mtn)
        val btnAirtel = findViewById<MaterialButton>(R.id.btn_airtel)
        // A stroke width of 3 marks the chosen method and 0 clears the other, so only one button
        // is outlined after a tap.
        btnMtn.setOnClickListener {
            selectedMethod = "mtn"
            btnMtn.strokeWidth = 3; btnAirtel.strokeWidth = 0
        }
        btnAirtel.setOnClickListener {
            selectedMethod = "airtel"
            btnAirtel.strokeWidth = 3; btnMtn.strokeWidth = 0
        }

        // Pay button
        val btnPay    = findViewById<MaterialButton>(R.id.btn_pay)
        val tvStatus  = findViewById<TextView>(R.id.tv_pay_status)

        btnPay.setOnClickListener {
            // Read at click time, so a login made after this screen opened is picked up. A null
            // value becomes empty and is stopped by the check below.
            val userEmail = getSharedPreferences("pica_prefs", MODE_PRIVATE)
                .getString("user_email", "") ?: ""

            if (userEmail.isEmpty()) {
                Toast.makeText(this, "Please log in first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Disabling the button before launching stops further taps from starting a second
            // payment request while this one is pending.
            btnPay.isEnabled = false
            btnPay.text = "Processing\u2026"
            tvStatus.visibility = View.GONE

            scope.launch {
                try {
                    // Call backend to initiate payment
                    val formBody = FormBody.Builder()
                        .add("action", "initiate_payment")
                        .add("plan",   selectedPlan)
                        .add("method", selectedMethod)
                        .add("email",  userEmail)
                        .build()

                    val request = Request.Builder()
                        .url("${SecurityUtils.getBaseUrl()}/api/checkout.php")
                        .post(formBody)
                        .build()

                    // execute blocks, so it runs on IO and withContext resumes on Main with the
                    // text. A null body becomes "{}", whose missing success flag reads as false
                    // and leads to the failure branch with its fallback message.
                    val responseStr = withContext(Dispatchers.IO) {
                        client.newCall(request).execute().body?.string() ?: "{}"
                    }

                    val json = JSONObject(responseStr)

                    // On success the button stays disabled. Nothing here polls for completion, and
                    // the status text only tells the user to finish on their phone.
                    if (json.optBoolean("success", false)) {
                        tvStatus.text = "? Payment initiated!\nFollow the prompt on your phone to complete payment."
                        tvStatus.setTextColor(getColor(R.color.pica_cyan))
                        tvStatus.visibility = View.VISIBLE
                        btnPay.text = "Waiting for payment\u2026"
                    } else {
                        tvStatus.text = "? ${AppErrors.friendly(json.optString("message", "Payment failed. Try again."))}"
                        tvStatus.setTextColor(getColor(R.color.pica_red))
                        tvStatus.visibility = View.VISIBLE
                        btnPay.isEnabled = true
                        btnPay.text = getString(R.string.pay_now)
                    }
                } catch (e: Exception) {
                    tvStatus.text = "? Network error. Please check your connection."
                    tvStatus.setTextColor(getColor(R.color.pica_red))
                    tvStatus.visibility = View.VISIBLE
                    btnPay.isEnabled = true
                    btnPay.text = getString(R.string.pay_now)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
