package com.rensavan.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class ReportsActivity : AppCompatActivity() {

    lateinit var rvReports: RecyclerView
    lateinit var progressReports: ProgressBar
    lateinit var tvEmpty: TextView
    private lateinit var fabNewReport: FloatingActionButton
    private lateinit var btnTabReports: Button
    private lateinit var btnTabNotifications: Button
    private lateinit var badgeReports: TextView
    private lateinit var badgeNotifications: TextView
    
    lateinit var reportsAdapter: ReportsAdapter
    lateinit var notificationsAdapter: NotificationsAdapter
    
    var unreadReportsCount = 0
    var unreadNotificationsCount = 0
    
    val client = OkHttpClient()
    private var currentTab = "reports" // "reports" or "notifications"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports)

        // Setup Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Init elements
        rvReports = findViewById(R.id.rv_reports)
        progressReports = findViewById(R.id.progress_reports)
        tvEmpty = findViewById(R.id.tv_empty)
        fabNewReport = findViewById(R.id.fab_new_report)
        btnTabReports = findViewById(R.id.btn_tab_reports)
        btnTabNotifications = findViewById(R.id.btn_tab_notifications)
        badgeReports = findViewById(R.id.badge_reports)
        badgeNotifications = findViewById(R.id.badge_notifications)
        
        // Configure RecyclerView
        rvReports.layoutManager = LinearLayoutManager(this)
        reportsAdapter = ReportsAdapter(mutableListOf(), onClick = { report ->
            // Open the report chat
            val intent = Intent(this, ReportChatActivity::class.java)
            val reportId = report.optInt("id")
            intent.putExtra("report_id", reportId)
            startActivity(intent)
            
            // Mark as read, remembering whether it was unread before
            val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
            val wasUnread = prefs.getString("read_report_$reportId", "") != report.optString("updated_at")
            prefs.edit().putString("read_report_$reportId", report.optString("updated_at")).apply()
            
            // Update badge
            if (wasUnread) {
                if (unreadReportsCount > 0) {
                    unreadReportsCount -= 1
                    updateBadges()
                }
            }
        })
        notificationsAdapter = NotificationsAdapter(mutableListOf())
        
        // FAB click opens report submission bottom sheet
        fabNewReport.setOnClickListener {
            showNewReportDialog()
        }

        // Tab selectors
        btnTabReports.setOnClickListener {
            currentTab = "reports"
            updateTabUI()
            loadData()
        }
        
        btnTabNotifications.setOnClickListener {
            currentTab = "notifications"
            updateTabUI()
            loadData()
        }

        // Set initial state
        updateTabUI()

        // Load both unread lists and update UI
        loadReports(true) // load in background to update counters
        loadNotifications(true) // load in background to update counters
        
        // Intent override if deep-linking specific tab
        if (intent.getStringExtra("open_tab") == "notifications") {
            currentTab = "notifications"
            updateTabUI()
        }

        loadData() // load visual tab list
    }

    fun updateBadges() {
        if (unreadReportsCount > 0) {
            badgeReports.visibility = View.VISIBLE
            badgeReports.text = unreadReportsCount.toString()
        } else {
            badgeReports.visibility = View.GONE
        }

        if (unreadNotificationsCount > 0) {
            badgeNotifications.visibility = View.VISIBLE
            badgeNotifications.text = unreadNotificationsCount.toString()
        } else {
            badgeNotifications.visibility = View.GONE
        }
    }

    private fun updateTabUI() {
        if (currentTab == "reports") {
            btnTabReports.setBackgroundColor(Color.parseColor("#00D2F5"))
            btnTabReports.setTextColor(Color.parseColor("#0F1722"))
            btnTabNotifications.setBackgroundColor(Color.parseColor("#151E28"))
            btnTabNotifications.setTextColor(Color.parseColor("#FFFFFF"))
            rvReports.adapter = reportsAdapter
            fabNewReport.show()
        } else {
            btnTabNotifications.setBackgroundColor(Color.parseColor("#00D2F5"))
            btnTabNotifications.setTextColor(Color.parseColor("#0F1722"))
            btnTabReports.setBackgroundColor(Color.parseColor("#151E28"))
            btnTabReports.setTextColor(Color.parseColor("#FFFFFF"))
            rvReports.adapter = notificationsAdapter
            fabNewReport.hide()
        }
    }

    private fun showNewReportDialog() {
        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        val token = prefs.getString("user_token", "") ?: ""
        if (token.isEmpty()) {
            Toast.makeText(this, "Please log in to submit a report", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_new_report, null)
        dialog.setContentView(dialogView)

        val etSubject = dialogView.findViewById<EditText>(R.id.et_report_subject)
        val etMessage = dialogView.findViewById<EditText>(R.id.et_report_message)
        val btnSubmit = dialogView.findViewById<Button>(R.id.btn_submit_report)

        btnSubmit.setOnClickListener {
            val subject = etSubject.text.toString().trim()
            val message = etMessage.text.toString().trim()

            if (subject.isEmpty() || message.isEmpty()) {
                Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            btnSubmit.isEnabled = false
            btnSubmit.text = "Submitting..."

            val formBody = FormBody.Builder()
                .add("action", "create")
                .add("token", token)
                .add("subject", subject)
                .add("message", message)
                .build()

            lifecycleScope.launch {
                try {
                    val request = Request.Builder()
                        .url("${SecurityUtils.baseUrl}/api/my_reports.php")
                        .post(formBody)
                        .build()

                    val bodyStr = withContext(Dispatchers.IO) {
                        client.newCall(request).execute().use { it.body?.string() }
                    } ?: "{}"
                    val json = JSONObject(bodyStr)

                    withContext(Dispatchers.Main) {
                        if (json.optBoolean("success", false)) {
                            dialog.dismiss()
                            Toast.makeText(this@ReportsActivity, "Report submitted successfully", Toast.LENGTH_SHORT).show()
                            loadData()
                        } else {
                            // The dialog stays open with the typed subject and message, to retry.
                            btnSubmit.isEnabled = true
                            btnSubmit.text = "Submit Report"
                            Toast.makeText(this@ReportsActivity, json.optString("message", "Failed to submit"), Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        btnSubmit.isEnabled = true
                        btnSubmit.text = "Submit Report"
                        Toast.makeText(this@ReportsActivity, "Network error", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        dialog.show()
    }

    fun loadData() {
        if (currentTab == "reports") {
            loadReports(false)
        } else {
            loadNotifications(false)
        }
    }

    private fun loadNotifications(backgroundOnly: Boolean) {
        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        val token = prefs.getString("user_token", "") ?: ""
        
        if (!backgroundOnly) {
            progressReports.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE
            rvReports.visibility = View.GONE
        }

        lifecycleScope.launch {
            try {
                val url = "${SecurityUtils.baseUrl}/api/notifications.php?token=$token"
                val request = Request.Builder()
                    .url(url)
                    .build()

                val bodyStr = withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { it.body?.string() }
                } ?: "{}"
                val json = JSONObject(bodyStr)

                withContext(Dispatchers.Main) {
                    if (!backgroundOnly) {
                        progressReports.visibility = View.GONE
                    }

                    if (json.optInt("code") == 0) {
                        val dataObj = json.optJSONObject("data")
                        val array = dataObj?.optJSONArray("notifications")
                        
                        val list = ArrayList<JSONObject>()
                        var unreadCount = 0

                        if (array != null) {
                            for (i in 0 until array.length()) {
                                val item = array.getJSONObject(i)
                                list.add(item)
                                
                                // Check local read status record
                                val notifId = item.optInt("id")
                                val isRead = prefs.getBoolean("read_notif_$notifId", false)
                                if (!isRead) {
                                    unreadCount += 1
                                    
                                    // If we are actively viewing the tab, mark as read
                                    if (!backgroundOnly) {
                                        prefs.edit().putBoolean("read_notif_$notifId", true).apply()
                                    }
                                }
                            }
                        }

                        unreadNotificationsCount = if (backgroundOnly) unreadCount else 0
                        updateBadges()

                        if (!backgroundOnly) {
                            if (list.isNotEmpty()) {
                                notificationsAdapter.updateData(list)
                                rvReports.visibility = View.VISIBLE
                            } else {
                                tvEmpty.visibility = View.VISIBLE
                                tvEmpty.text = "No notifications found."
                            }
                        }
                    } else {
                        if (!backgroundOnly) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Failed to load notifications."
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (!backgroundOnly) {
                        progressReports.visibility = View.GONE
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Network error. Please try again later."
                    }
                }
            }
        }
    }

    private fun loadReports(backgroundOnly: Boolean) {
        val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        val token = prefs.getString("user_token", "") ?: ""
        if (token.isEmpty()) {
            if (!backgroundOnly) {
                progressReports.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "Please log in to view your reports."
            }
            return
        }

        if (!backgroundOnly) {
            progressReports.visibility = View.VISIBLE
            tvEmpty.visibility = View.GONE
        }

        lifecycleScope.launch {
            try {
                val url = "${SecurityUtils.baseUrl}/api/my_reports.php?action=get_reports&token=$token"
                val request = Request.Builder()
                    .url(url)
                    .build()

                val bodyStr = withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { it.body?.string() }
                } ?: "{}"
                val json = JSONObject(bodyStr)

                withContext(Dispatchers.Main) {
                    if (!backgroundOnly) {
                        progressReports.visibility = View.GONE
                    }

                    if (json.optInt("code") == 0) {
                        val dataObj = json.optJSONObject("data")
                        val reportsArray = dataObj?.optJSONArray("reports")
                        
                        val list = ArrayList<JSONObject>()
                        val unreadSet = LinkedHashSet<Int>()
                        
                        if (reportsArray != null) {
                            for (i in 0 until reportsArray.length()) {
                                val item = reportsArray.getJSONObject(i)
                                list.add(item)
                                
                                // Check local unread flag
                                val reportId = item.optInt("id")
                                val updatedAt = item.optString("updated_at")
                                val readTs = prefs.getString("read_report_$reportId", "")
                                if (readTs != updatedAt) {
                                    unreadSet.add(reportId)
                                }
                            }
                        }

                        unreadReportsCount = unreadSet.size
                        updateBadges()

                        if (!backgroundOnly) {
                            if (list.isNotEmpty()) {
                                reportsAdapter.updateData(list, unreadSet)
                                rvReports.visibility = View.VISIBLE
                            } else {
                                tvEmpty.visibility = View.VISIBLE
                                tvEmpty.text = "You haven't submitted any reports yet."
                            }
                        }
                    } else {
                        if (!backgroundOnly) {
                            tvEmpty.visibility = View.VISIBLE
                            tvEmpty.text = "Failed to load reports."
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (!backgroundOnly) {
                        progressReports.visibility = View.GONE
                        tvEmpty.visibility = View.VISIBLE
                        tvEmpty.text = "Network error. Please try again later."
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
