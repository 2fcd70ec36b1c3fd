/*
 * Shows the account screen: a profile header, account stats, the list of tracked devices, and menu
 * rows that open other screens and dialogs. onViewCreated binds the views and fills them from the
 * "pica_prefs" SharedPreferences cache, or with guest placeholders when no token is stored. It
 * then calls loadLiveData, which fetches the profile on an IO coroutine, writes the values back to
 * that cache and redraws on the main thread; onResume and onHiddenChanged repeat the cache refresh
 * and the fetch. The fetched transaction and referral arrays are kept in fields that the two list
 * dialogs read later. The password, feedback and device-logout actions each run their request on
 * their own IO coroutine and check isAdded before touching the UI.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class ProfileFragment : Fragment() {

    /**
     * Shared client used for the profile, packages, logout and password requests; the feedback
     * sender calls NetworkModule.client directly instead of this field.
     */
    private val client: OkHttpClient = NetworkModule.client

    /**
     * View references stay null until onViewCreated assigns them, so every write goes through ?.
     * and is skipped when a view is missing.
     */
    private var tvName: TextView? = null
    private var tvEmail: TextView? = null
    private var statusCard: TextView? = null
    private var tvAvatar: TextView? = null
    private var tvValMember: TextView? = null
    private var tvValExpire: TextView? = null
    private var tvValCredits: TextView? = null
    private var tvValReferrals: TextView? = null
    private var llDevicesContainer: LinearLayout? = null

    /**
     * Filled only by a successful profile fetch from its "transactions" array; null before that or
     * when the key is absent. showTransactionsDialog treats null and empty alike.
     */
    private var transactionsData: JSONArray? = null
    /**
     * Same lifecycle as transactionsData, taken from "referrals_list" and read only by
     * showReferralsDialog.
     */
    private var referralsData: JSONArray? = null

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * Runs again each time the screen returns to the foreground, for example after
     * SubscriptionActivity closes. The cached credits are shown first and then replaced by the
     * live value if the fetch succeeds.
     */
    override fun onResume() {
        super.onResume()
        refreshCreditsFromCache()
        loadLiveData()
    }

    /**
     * show/hide transactions do not call onResume, so the same refresh is repeated here whenever
     * the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            refreshCreditsFromCache()
            loadLiveData()
        }
    }

    /**
     * Updates only the credits figure, from the value that the last profile fetch cached.
     */
    private fun refreshCreditsFromCache() {
        val context = context ?: return
        val sharedPref = context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("user_token", "") ?: ""

        // Only update credits if user is actually logged in
        if (token.isNotEmpty()) {
            // A missing key reads as 0, so a logged-in user with no fetch yet sees "0"; guests
            // keep the "--" set in onViewCreated.
            tvValCredits?.text = sharedPref.getInt("cached_credits", 0).toString()
        }
    }

    /**
     * Fills the header. The avatar is the uppercased first character, so "alice" becomes "A"; an
     * empty name leaves the previous avatar letter in place.
     */
    private fun updateHeaderUI(name: String, email: String, status: String) {
        tvName?.text = name
        tvEmail?.text = email
        if (name.isNotEmpty()) tvAvatar?.text = name.substring(0, 1).uppercase()

        // Only the exact, case-sensitive string "active" counts as subscribed; "inactive",
        // "Active" or an empty string all show "Not Subscribed".
        if (status == "active") {
            statusCard?.text = "Premium Member"
            // Fragment.resources goes through requireContext() and throws when the fragment is
            // detached, so the colour is applied only while a context exists.
            if (context != null) {
                statusCard?.setTextColor(resources.getColor(R.color.pica_gold, null))
            }
        } else {
            statusCard?.text = "Not Subscribed"
            if (context != null) {
                statusCard?.setTextColor(resources.getColor(R.color.pica_muted, null))
            }
        }
    }

    /**
     * Fetches the profile, then the packages list, in one IO coroutine. The profile step must
     * finish without an exception before the packages step runs.
     */
    private fun loadLiveData() {
        val context = context ?: return
        val sharedPref = context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val token = sharedPref.getString("user_token", "") ?: ""
        val email = sharedPref.getString("user_email", "") ?: ""

        // The request is skipped only when both values are empty; with an email but no token it is
        // still sent, carrying an empty token.
        if (token.isEmpty() && email.isEmpty()) return

        // The scope is not tied to the fragment's lifecycle, so the coroutine can finish after the
        // view is gone; the isAdded check below guards the UI step.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=get_profile&token=$token"
                val request = Request.Builder().url(url).header("X-User-Email", email).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    // A missing body becomes "{}", which has no "code", so the default of 1
                    // applies and nothing is updated.
                    val bodyStr = response.body?.string() ?: "{}"
                    val json = JSONObject(bodyStr)
                    // Only code 0 is treated as success; any other value, or a missing code,
                    // leaves the screen and cache untouched.
                    val code = json.optInt("code", 1)
                    if (code == 0) {
                        val data = json.optJSONObject("data")
                        if (data != null) {
                            val realName = data.optString("name", "User")
                            val status = data.optString("status", "inactive")
                            val actualEmail = data.optString("email", email)
                            val memberSince = data.optString("created_at", "--")
                            val moviesLeft = data.optInt("movies_left", 0)
                            val referralsCount = data.optInt("referrals", 0)
                            // The expiry fallback depends on status: an active user with no
                            // "plan_expires" shows "Active", and anyone else shows "Expired".
                            val planExpires = data.optString("plan_expires", if(status == "active") "Active" else "Expired")
                            val devicesArr = data.optJSONArray("devices")

                            // Store transactions & referrals lists into class fields
                            transactionsData = data.optJSONArray("transactions")
                            referralsData = data.optJSONArray("referrals_list")

                            // apply() writes asynchronously. These keys are what onViewCreated and
                            // refreshCreditsFromCache show before the next fetch completes.
                            sharedPref.edit()
                                .putString("user_name", realName)
                                .putString("subscription_status", status)
                                .putInt("cached_credits", moviesLeft)
                                .putInt("cached_referrals", referralsCount)
                                .putString("cached_expiry", planExpires)
                                .putString("cached_member", memberSince)
                                .apply()

                            // View updates must run on the main thread, so the parsed values cross
                            // over here.
                            withContext(Dispatchers.Main) {
                                // If the fragment was detached while the request ran, the UI step
                                // is skipped, but the cache above has already been written.
                                if (!isAdded) return@withContext
                                updateHeaderUI(realName, actualEmail, status)

                                tvValMember?.text = memberSince
                                tvValExpire?.text = planExpires
                                tvValCredits?.text = moviesLeft.toString()
                                tvValReferrals?.text = referralsCount.toString()

                                // Clears the old rows first so that repeated fetches
                                // (onViewCreated followed by onResume, for example) replace the
                                // list rather than append to it.
                                llDevicesContainer?.removeAllViews()
                                if (devicesArr != null && devicesArr.length() > 0) {
                                    for (i in 0 until devicesArr.length()) {
                                        // getJSONObject throws on a non-object entry. The
                                        // exception leaves withContext and reaches the outer
                                        // catch, which also skips the packages step.
                                        val dev = devicesArr.getJSONObject(i)
                                        val deviceId = dev.optString("id")
                                        val model = dev.optString("name", "Device")
                                        val ip = dev.optString("ip", "")
                                        val date = dev.optString("date")

                                        // One row per tracked device
                                        val deviceRow = LayoutInflater.from(requireContext()).inflate(R.layout.item_device_row, llDevicesContainer, false)
                                        val tvDeviceId = deviceRow.findViewById<TextView>(R.id.tv_device_id)
                                        val tvDeviceDate = deviceRow.findViewById<TextView>(R.id.tv_device_date)
                                        val btnLogout = deviceRow.findViewById<TextView>(R.id.btn_logout_device)

                                        var displayText = model
                                        if (ip.isNotEmpty()) displayText += " - $ip"

                                        val isCurrent = dev.optBoolean("is_current", false)
                                        // The current device gets a highlighted label and no
                                        // logout button; the user ends this session through the
                                        // main LOG OUT button instead.
                                        if (isCurrent) {
                                            displayText += " (This Device)"
                                            tvDeviceId.setTextColor(resources.getColor(R.color.pica_cyan, null))
                                            btnLogout.visibility = View.GONE
                                        } else {
                                            tvDeviceId.setTextColor(resources.getColor(R.color.pica_text, null))
                                            btnLogout.visibility = View.VISIBLE
                                        }

                                        tvDeviceId.text = displayText
                                        tvDeviceDate.text = "Logged in: $date"

                                        // The listener captures this row's id and the email read
                                        // when loadLiveData started, not any value read at click
                                        // time.
                                        btnLogout.setOnClickListener { logoutSpecificDevice(deviceId, email) }
                                        llDevicesContainer?.addView(deviceRow)
                                    }
                                } else {
                                    // Shown when "devices" is missing, not an array, or empty.
                                    val tvNoDevs = TextView(requireContext()).apply {
                                        text = "No active devices tracked."
                                        setTextColor(resources.getColor(R.color.pica_muted, null))
                                        setPadding(32, 16, 16, 16)
                                    }
                                    llDevicesContainer?.addView(tvNoDevs)
                                }
                            }
                        }
                    }
                } else response.close()
            } catch (e: Exception) {
                // Any failure in the profile step, including JSON parsing, is only printed.
                e.printStackTrace()
                // Returning here means the packages list is cached only after a profile attempt
                // that did not throw.
                return@launch
            }

            // Cache the packages list
            try {
                // Needs no token or email header; the response is stored raw, unparsed.
                val pkgUrl = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=get_packages"
                val resp = client.newCall(Request.Builder().url(pkgUrl).build()).execute()
                if (resp.isSuccessful) {
                    val bodyStr = resp.body?.string() ?: ""
                    // An empty body is not stored, so the previously cached packages JSON
                    // survives.
                    if (bodyStr.isNotEmpty()) {
                        sharedPref.edit().putString("cached_packages_json", bodyStr).apply()
                    }
                } else resp.close()
            } catch (e: Exception) {}
        }
    }

    /**
     * Binds the views, shows cached or guest values immediately, starts a live fetch and wires
     * every menu row. The login state is read once here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvName = view.findViewById(R.id.tv_username)
        tvEmail = view.findViewById(R.id.tv_email)
        tvAvatar = view.findViewById(R.id.tv_avatar)
        statusCard = view.findViewById(R.id.tv_sub_status)
        tvValMember = view.findViewById(R.id.tv_val_member)
        tvValExpire = view.findViewById(R.id.tv_val_expire)
        tvValCredits = view.findViewById(R.id.tv_val_credits)
        tvValReferrals = view.findViewById(R.id.tv_val_referrals)
        llDevicesContainer = view.findViewById(R.id.ll_devices_container)

        // Without a context the method stops here, so none of the click listeners below are
        // attached.
        val context = context ?: return
        val sharedPref = context.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val email = sharedPref.getString("user_email", "") ?: ""
        val token = sharedPref.getString("user_token", "") ?: ""
        view.findViewById<TextView>(R.id.tv_app_version)?.text =
            "RensaVan App version 6.0\n(Build 6)"

        // With no token the screen shows guest placeholders. loadLiveData still sends a request if
        // an email is stored.
        if (token.isEmpty()) {
            updateHeaderUI("Guest", "Not logged in", "inactive")
            tvValCredits?.text = "--"
            tvValReferrals?.text = "--"
            tvValExpire?.text = "--"
            tvValMember?.text = "--"
        } else {
            // Uses the values cached by an earlier fetch, so the header appears right away and is
            // corrected when loadLiveData finishes.
            val cachedName = sharedPref.getString("user_name", "User") ?: "User"
            val cachedStatus = sharedPref.getString("subscription_status", "inactive") ?: "inactive"
            updateHeaderUI(cachedName, email, cachedStatus)

            tvValCredits?.text = sharedPref.getInt("cached_credits", 0).toString()
            tvValReferrals?.text = sharedPref.getInt("cached_referrals", 0).toString()
            tvValExpire?.text = sharedPref.getString("cached_expiry", "--") ?: "--"
            tvValMember?.text = sharedPref.getString("cached_member", "--") ?: "--"
        }

        // On a first display onResume follows and fetches again; removeAllViews keeps the device
        // list from doubling.
        loadLiveData()

        // --- Menu Row Click Listeners ---
        view.findViewById<View>(R.id.row_downloads)?.setOnClickListener {
            // The extra is placed on the hosting activity's own intent before the
            // bottom-navigation button is clicked programmatically, so the tab switch goes through
            // the same path as a manual tap.
            val activity = requireActivity()
            activity.intent.putExtra("OPEN_TAB", "downloads")
            activity.findViewById<View>(R.id.nav_btn_downloads)?.performClick()
        }

        view.findViewById<View>(R.id.row_feedback)?.setOnClickListener {
            showFeedbackDialog()
        }

        view.findViewById<View>(R.id.row_terms)?.setOnClickListener {
            // The page address is built from SecurityUtils.baseUrl, and the title is passed for
            // WebActivity to display.
            val intent = Intent(requireContext(), WebActivity::class.java).apply {
                putExtra("url", "${SecurityUtils.baseUrl}/terms.php")
                putExtra("title", "Terms & Conditions")
            }
            startActivity(intent)
        }

        view.findViewById<View>(R.id.row_referrals)?.setOnClickListener { showReferralsDialog() }
        view.findViewById<View>(R.id.row_payment_history)?.setOnClickListener { showTransactionsDialog() }
        view.findViewById<View>(R.id.row_change_password)?.setOnClickListener { showChangePasswordDialog() }
        // Sync Adult Content switch state from SharedPref
        val switchAdultContent = view.findViewById<SwitchCompat>(R.id.switch_adult_content)
        // The saved state is applied before the listener is attached, so this assignment does not
        // open the age dialog.
        switchAdultContent.isChecked = sharedPref.getBoolean("pref_allow_adult", false)

        // When user TURNS ON the switch — show age confirmation dialog first
        var isSettingProgrammatically = false  // guard to prevent re-triggering after dialog
        // Setting isChecked in code calls this listener synchronously. The local flag, captured by
        // the lambdas, makes those calls return at once instead of reopening the dialog.
        switchAdultContent.setOnCheckedChangeListener { _, isChecked ->
            if (isSettingProgrammatically) return@setOnCheckedChangeListener
            if (isChecked) {
                // Revert visually while dialog decides
                isSettingProgrammatically = true
                // The switch snaps back to off while the dialog is open; the preference is written
                // only if the user confirms.
                switchAdultContent.isChecked = false
                isSettingProgrammatically = false

                // Show age confirmation dialog
                val dialogView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.dialog_18_verification, null)
                // Built without a theme, so the inflated layout supplies all the visible styling.
                val dialog = AlertDialog.Builder(requireContext())
                    .setView(dialogView)
                    .create()
                // The transparent window background lets the layout's own shape and background
                // show.
                dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                dialogView.findViewById<View>(R.id.btn_confirm_18).setOnClickListener {
                    // The preference is saved before the switch is turned on under the guard, so
                    // the saved value and the switch agree even though the listener is skipped.
                    sharedPref.edit().putBoolean("pref_allow_adult", true).apply()
                    isSettingProgrammatically = true
                    switchAdultContent.isChecked = true
                    isSettingProgrammatically = false
                    dialog.dismiss()
                }
                dialogView.findViewById<View>(R.id.btn_cancel_18).setOnClickListener {
                    dialog.dismiss()  // Switch stays OFF
                }
                dialog.show()
            } else {
                // User is turning OFF — allow immediately
                sharedPref.edit().putBoolean("pref_allow_adult", false).apply()
            }
        }
        // The token is read at click time, so a token stored after this view was created is used.
        view.findViewById<View>(R.id.row_my_list)?.setOnClickListener {
            val currentToken = sharedPref.getString("user_token", "") ?: ""
            val intent = Intent(requireContext(), SeeAllActivity::class.java).apply {
                putExtra("category_title", "My List")
                // The token is inserted into the list URL that SeeAllActivity receives.
                putExtra("category_url", "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=get_my_list&token=$currentToken")
            }
            startActivity(intent)
        }
        view.findViewById<View>(R.id.row_watch_history)?.setOnClickListener {
            startActivity(Intent(requireContext(), WatchHistoryActivity::class.java))
        }

        // One lambda shared by the payment button, the credits row, the expiry row and the status
        // label, so all four open the same screen with the token current at click time.
        val openPayment = {
            val currentToken = sharedPref.getString("user_token", "") ?: ""
            val intent = Intent(requireContext(), SubscriptionActivity::class.java)
            intent.putExtra("user_token", currentToken)
            startActivity(intent)
        }

        view.findViewById<View>(R.id.btn_make_payment_main)?.setOnClickListener { openPayment() }
        view.findViewById<View>(R.id.row_credits)?.setOnClickListener { openPayment() }
        view.findViewById<View>(R.id.row_plan_expire)?.setOnClickListener { openPayment() }
        statusCard?.setOnClickListener { openPayment() }

        // --- Dynamic Auth Toggle (Login / Logout) ---
        val userToken = sharedPref.getString("user_token", "") ?: ""
        // The LOG IN or LOG OUT mode is chosen once, from the token present when the view was
        // created; it changes only when the view is created again.
        val btnAuth = view.findViewById<TextView>(R.id.btn_logout_main)

        if (userToken.isEmpty()) {
            // GUEST MODE UI
            btnAuth?.text = "LOG IN"
            btnAuth?.setOnClickListener {
                // Redirect to Auth Screen
                startActivity(Intent(requireContext(), AuthActivity::class.java))
            }
        } else {
            // LOGGED IN MODE UI
            btnAuth?.text = "LOG OUT"
            btnAuth?.setOnClickListener {
                // Falls back to the activity when the fragment has no context, and does nothing if
                // neither exists.
                val ctx = this@ProfileFragment.context ?: activity ?: return@setOnClickListener
                // The token is read before the preferences are cleared so the server logout below
                // can still send it.
                val currentToken = sharedPref.getString("user_token", "") ?: ""
                // Removes the session and profile cache keys. Other keys, such as pref_allow_adult
                // and cached_packages_json, are kept.
                sharedPref.edit()
                    .putBoolean("is_logged_in", false)
                    .remove("user_token")
                    .remove("user_email")
                    .remove("user_name")
                    .remove("subscription_status")
                    .remove("cached_credits")
                    .remove("cached_referrals")
                    .remove("cached_expiry")
                    .remove("cached_member")
                    .remove("notif_last_updated_at")
                    .apply()
                NotificationService.stop(ctx)

                // The server call runs in the background and its result and errors are ignored.
                // The local logout and the navigation go ahead whether or not it succeeds.
                if (currentToken.isNotEmpty()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val url = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=logout_this_device&token=$currentToken"
                            client.newCall(Request.Builder().url(url).build()).execute().close()
                        } catch (e: Exception) {}
                    }
                }
                val intent = Intent(ctx, AuthActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes the existing activity stack, so Back from the
                // auth screen cannot return to this profile.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        }
    }

    /**
     * Builds the payment history dialog in code from the transactionsData fetched last. A failed
     * or pending fetch shows the empty message.
     */
    private fun showTransactionsDialog() {
        val scrollView = ScrollView(requireContext()).apply {
            // The top padding is 64 dp converted to pixels; at a density of 2.0 that is 128 px.
            setPadding(0, (64 * resources.displayMetrics.density).toInt(), 0, 0)
            clipToPadding = false
        }
        val container = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        scrollView.addView(container)

        // Title
        container.addView(TextView(requireContext()).apply {
            text = "Payment History"
            textSize = 20f; setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.pica_text, null))
            setPadding(16, 16, 16, 32)
        })

        if (transactionsData != null && transactionsData!!.length() > 0) {
            for (i in 0 until transactionsData!!.length()) {
                val tx = transactionsData!!.getJSONObject(i)

                // Each row is inflated with the container as parent for layout params, but with
                // attachToRoot false so it can be added explicitly below.
                val row = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_transaction_row, container, false)

                row.findViewById<TextView>(R.id.tv_tx_pack).text = tx.optString("package")
                row.findViewById<TextView>(R.id.tv_tx_date).text = tx.optString("date")
                row.findViewById<TextView>(R.id.tv_tx_amount).text = tx.optString("amount")
                row.findViewById<TextView>(R.id.tv_tx_status).text = tx.optString("status")

                // Phone view may be absent from the layout
                row.findViewById<TextView>(R.id.tv_tx_phone)?.text = tx.optString("phone")

                container.addView(row)

                // Separator Line
                container.addView(View(requireContext()).apply {
                    // -1 is MATCH_PARENT and 1 is the height in pixels, giving a full-width
                    // hairline after each row.
                    layoutParams = LinearLayout.LayoutParams(-1, 1)
                    setBackgroundColor(resources.getColor(R.color.pica_card_stroke, null))
                })
            }
        } else {
            container.addView(TextView(requireContext()).apply {
                text = "No recorded transactions."
                setPadding(48, 48, 48, 48)
            })
        }

        // The dialog uses the app theme instead of the default, and "Close" only dismisses it.
        AlertDialog.Builder(requireContext(), R.style.Theme_RensaVan)
            .setView(scrollView)
            .setPositiveButton("Close", null)
            .show()
    }

    /**
     * Same structure as showTransactionsDialog, but it reads referralsData and uses the referral
     * row layout.
     */
    private fun showReferralsDialog() {
        val scrollView = ScrollView(requireContext()).apply { setPadding(0, (64 * resources.displayMetrics.density).toInt(), 0, 0); clipToPadding = false }
        val container = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        scrollView.addView(container)

        container.addView(TextView(requireContext()).apply {
            text = "Referred Users"; textSize = 20f; setTypeface(null, Typeface.BOLD)
            setTextColor(resources.getColor(R.color.pica_text, null)); setPadding(16, 16, 16, 32)
        })

        if (referralsData != null && referralsData!!.length() > 0) {
            for (i in 0 until referralsData!!.length()) {
                val ref = referralsData!!.getJSONObject(i)

                val row = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_referral_audit_row, container, false)

                row.findViewById<TextView>(R.id.tv_ref_email).text = ref.optString("email")
                // Example: a date of "2 March" is shown as "Joined 2 March"; a missing date gives
                // "Joined " followed by nothing.
                row.findViewById<TextView>(R.id.tv_ref_date).text = "Joined ${ref.optString("date")}"
                row.findViewById<TextView>(R.id.tv_ref_status).text = ref.optString("status")

                container.addView(row)

                // Separator Line
                container.addView(View(requireContext()).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, 1)
                    setBackgroundColor(resources.getColor(R.color.pica_card_stroke, null))
                })
            }
        } else {
            container.addView(TextView(requireContext()).apply { text = "You haven't referred anyone yet."; setPadding(48, 48, 48, 48) })
        }
        AlertDialog.Builder(requireContext(), R.style.Theme_RensaVan).setView(scrollView).setPositiveButton("Close", null).show()
    }

    /**
     * Asks the server to end another device's session, identified by device_id in the query and
     * the user's email in a header; no token is sent. The rows on this screen are not redrawn
     * here, so the removed device stays listed until the next loadLiveData.
     */
    private fun logoutSpecificDevice(deviceId: String, email: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=logout_device&device_id=$deviceId"
                val request = Request.Builder().url(url).header("X-User-Email", email).build()
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string() ?: "{}"
                    // A body that is not JSON throws here and falls to the catch, which shows the
                    // generic error.
                    val json = JSONObject(bodyStr)
                    withContext(Dispatchers.Main) {
                        // Skip UI work once the fragment is detached
                        if (!isAdded) return@withContext
                        // The server's "msg" (defaulting to "Logged out") goes through
                        // AppErrors.friendly before it is shown; UserProfileManager.syncProfile
                        // then runs with the same context.
                        getContext()?.let { ctx ->
                            Toast.makeText(ctx, AppErrors.friendly(json.optString("msg", "Logged out")), Toast.LENGTH_SHORT).show()
                            // Re-sync profile
                            UserProfileManager.syncProfile(ctx)
                        }
                    }
                } else {
                    // On a non-2xx reply the body is never read, so the response is closed
                    // explicitly.
                    response.close()
                    withContext(Dispatchers.Main) { if (isAdded) Toast.makeText(context, AppErrors.SERVER_ERROR, Toast.LENGTH_SHORT).show() }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) { if (isAdded) Toast.makeText(context, AppErrors.GENERIC, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Collects the old and new passwords and posts them with the session token. The dialog stays
     * open until the server returns code 0, so the user can correct and resubmit.
     */
    private fun showChangePasswordDialog() {
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_change_password, null)
        val alertDialog = AlertDialog.Builder(requireContext()).setView(dialogView).create()
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.btn_submit_password).setOnClickListener {
            val oldP = dialogView.findViewById<EditText>(R.id.et_old_password).text.toString()
            val newP = dialogView.findViewById<EditText>(R.id.et_new_password).text.toString()
            // Only the new password is checked locally: "abc12" (5 characters) is rejected before
            // any request, and an empty old password is not checked here.
            if (newP.length < 6) {
                Toast.makeText(context, "New password must be at least 6 characters", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            val sharedPref = requireActivity().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val currentToken = sharedPref.getString("user_token", "") ?: ""

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val body = FormBody.Builder().add("old_password", oldP).add("new_password", newP).build()
                    val url = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=change_password_mobile&token=$currentToken"
                    // A non-2xx reply is parsed like any other; a body that is not JSON throws and
                    // shows the generic error.
                    val resp = client.newCall(Request.Builder().url(url).post(body).build()).execute()
                    val json = JSONObject(resp.body?.string() ?: "{}")

                    withContext(Dispatchers.Main) {
                        if (!isAdded) return@withContext
                        Toast.makeText(context, AppErrors.friendly(json.optString("msg")), Toast.LENGTH_SHORT).show()
                        // A missing code defaults to 1, so only an explicit 0 closes the dialog;
                        // the toast is shown in either case.
                        if (json.optInt("code", 1) == 0) alertDialog.dismiss()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { if (isAdded) Toast.makeText(context, AppErrors.GENERIC, Toast.LENGTH_SHORT).show() }
                }
            }
        }
        alertDialog.show()
    }

    /**
     * Shows a bottom sheet for a support report. It checks the input locally, posts it with the
     * token and opens ReportsActivity once the server accepts it.
     */
    private fun showFeedbackDialog() {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_feedback, null)
        val bottomSheet = BottomSheetDialog(requireContext())
        bottomSheet.setContentView(dialogView)
        bottomSheet.window?.setBackgroundDrawableResource(android.R.color.transparent)

        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            bottomSheet.dismiss()
        }

        dialogView.findViewById<View>(R.id.btn_dialog_send).setOnClickListener {
            val subject = dialogView.findViewById<EditText>(R.id.et_dialog_subject).text.toString().trim()
            val message = dialogView.findViewById<EditText>(R.id.et_dialog_message).text.toString().trim()
            // Both fields are trimmed first, so a subject of only spaces counts as empty.
            if (subject.isEmpty()) {
                Toast.makeText(context, "Please enter a subject", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The message needs at least 10 characters after trimming; "app broken" (10) passes
            // and "crashes" (7) does not.
            if (message.length < 10) {
                Toast.makeText(context, "Please describe the problem in more detail", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val sharedPref = requireActivity().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val userEmail = sharedPref.getString("user_email", "") ?: ""
            val userName = sharedPref.getString("user_name", "") ?: ""
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"

            val sendBtn = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_send)
            // The button stays disabled while the request runs and is re-enabled on every path
            // that keeps the sheet open.
            sendBtn.isEnabled = false
            sendBtn.text = "Sending..."

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val token = sharedPref.getString("user_token", "") ?: ""
                    val formBody = FormBody.Builder()
                        .add("action", "create")
                        .add("token", token)
                        .add("subject", subject)
                        .add("message", message)
                        .build()

                    val request = Request.Builder()
                        .url("${SecurityUtils.baseUrl}/api/my_reports.php")
                        .post(formBody)
                        .build()

                    // use() closes the response even if reading the body throws. An empty body
                    // then fails in the JSONObject constructor and lands in the catch.
                    val responseBody = NetworkModule.client.newCall(request).execute().use { response ->
                        response.body?.string() ?: ""
                    }
                    val json = JSONObject(responseBody)
                    val code = json.optInt("code")
                    // On success a fixed confirmation is shown; otherwise the server's "msg" is
                    // used, with "Failed to send" when it is absent.
                    val msg = if (code == 0) "Report submitted! We'll get back to you soon." else json.optString("msg", "Failed to send")

                    withContext(Dispatchers.Main) {
                        if (!isAdded) return@withContext
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        // A successful report closes the sheet and opens the reports list; a
                        // rejection keeps the typed text and lets the user resend.
                        if (code == 0) {
                            bottomSheet.dismiss()
                            startActivity(Intent(requireContext(), ReportsActivity::class.java))
                        } else {
                            sendBtn.isEnabled = true
                            sendBtn.text = "Send Report"
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        if (!isAdded) return@withContext
                        // The exception's own message is shown to the user, and the button is
                        // restored so the report can be sent again.
                        Toast.makeText(context, "Failed to send: ${e.message}", Toast.LENGTH_SHORT).show()
                        sendBtn.isEnabled = true
                        sendBtn.text = "Send Report"
                    }
                }
            }
        }
        bottomSheet.show()
    }
}
