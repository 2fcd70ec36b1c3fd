/*
 * Shows the reply thread of one report and lets the user post replies to it. onCreate reads the
 * report id and the stored token, and then calls loadChat with a progress bar; loadChat fetches
 * the replies and the status, fills ChatAdapter, and calls updateInputState, which shows either
 * the input row or a closed banner. While the screen is resumed, a main-thread Handler calls
 * silentRefresh every 5 seconds, and it redraws only when the status or the reply count changes.
 * sendReply posts a form and, on success, reloads through loadChat without the progress bar. The
 * requests share reportStatus, lastMessageCount and refreshJob, and every result is applied on the
 * main thread.
 */
package com.rensavan.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class ReportChatActivity : AppCompatActivity() {

    private lateinit var rvChat: RecyclerView
    private lateinit var progressChat: ProgressBar
    private lateinit var layoutInput: LinearLayout
    private lateinit var etMessage: EditText
    private lateinit var btnSend: ImageButton
    private lateinit var tvClosed: TextView
    
    private val client = OkHttpClient()
    private lateinit var adapter: ChatAdapter
    /**
     * -1 means the intent had no "report_id" extra; onCreate closes the screen in that case.
     */
    private var reportId: Int = -1
    private var userToken = ""
    /**
     * Empty until the first load. silentRefresh compares each fetched status with it, so it calls
     * updateInputState only when the value actually changes.
     */
    private var reportStatus = ""
    
    /**
     * Bound to the main looper, so the runnable and the silentRefresh launch it triggers start on
     * the UI thread.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            silentRefresh()
            // The runnable reposts itself, so it keeps polling until onPause removes it. A tick
            // while the previous refresh still runs is skipped, and loadChat cancels a running
            // one, so an older response can't overwrite newer replies or status.
            refreshHandler.postDelayed(this, 5000L) // Refresh every 5 seconds
        }
    }

    /**
     * Only the length of the replies array is compared. If the server returns 3 replies again
     * after 3, nothing is redrawn, even when their content differs.
     */
    var lastMessageCount = 0
    /**
     * Holds only jobs started by silentRefresh; jobs launched by loadChat and sendReply are not
     * tracked here.
     */
    private var refreshJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_chat)
        
        reportId = intent.getIntExtra("report_id", -1)
        userToken = getSharedPreferences("pica_prefs", MODE_PRIVATE).getString("user_token", "") ?: ""
        
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Report #$reportId"
        
        rvChat = findViewById(R.id.rv_chat)
        progressChat = findViewById(R.id.progress_chat)
        layoutInput = findViewById(R.id.layout_input)
        etMessage = findViewById(R.id.et_message)
        btnSend = findViewById(R.id.btn_send)
        tvClosed = findViewById(R.id.tv_closed)
        
        val layoutManager = LinearLayoutManager(this)
        // Anchors the list at the bottom, so a short thread sits just above the input row.
        layoutManager.stackFromEnd = true
        rvChat.layoutManager = layoutManager
        
        adapter = ChatAdapter(mutableListOf())
        rvChat.adapter = adapter
        
        btnSend.setOnClickListener {
            // Trimming means a message of only spaces or newlines is never sent.
            val text = etMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                sendReply(text)
            }
        }
        
        if (reportId != -1 && userToken.isNotEmpty()) {
            loadChat(showProgress = true)
        } else {
            Toast.makeText(this, "Invalid report ID", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
    
    override fun onResume() {
        super.onResume()
        // The first poll comes 5 seconds after resume, not at once. Because onPause removes the
        // runnable, each resume starts one chain and chains don't stack.
        refreshHandler.postDelayed(refreshRunnable, 5000L)
    }
    
    override fun onPause() {
        super.onPause()
        refreshHandler.removeCallbacks(refreshRunnable)
    }
    
    private fun silentRefresh() {
        // Skips this tick while the previous silent request is still running, so slow responses
        // don't pile up.
        if (refreshJob?.isActive == true) return
        refreshJob = lifecycleScope.launch {
            try {
                val url = "${SecurityUtils.getBaseUrl()}/api/my_reports.php?action=get_replies&token=$userToken&report_id=$reportId"
                val request = Request.Builder().url(url).build()
                // A null body becomes "{}". optInt returns 0 for a missing key, so that body reads
                // as success; with no "data" object, nothing changes. A body that is not JSON
                // throws, and the empty catch drops it.
                val body = withContext(Dispatchers.IO) { client.newCall(request).execute().use { it.body?.string() } } ?: "{}"
                val json = JSONObject(body)
                
                withContext(Dispatchers.Main) {
                    if (json.optInt("code") == 0) {
                        val dataObj = json.optJSONObject("data")
                        if (dataObj != null) {
                            val report = dataObj.optJSONObject("report")
                            // A missing report, or a report without a status, counts as "Pending",
                            // which keeps the input row visible.
                            val newStatus = report?.optString("status", "Pending") ?: "Pending"
                            if (newStatus != reportStatus) {
                                reportStatus = newStatus
                                updateInputState()
                            }
                            
                            val repliesArray = dataObj.optJSONArray("replies")
                            // For example, if lastMessageCount is 4 and the server now returns 5
                            // replies, the whole list is replaced and scrolled to the fifth item.
                            if (repliesArray != null && repliesArray.length() != lastMessageCount) {
                                lastMessageCount = repliesArray.length()
                                val repliesList = mutableListOf<JSONObject>()
                                for (i in 0 until repliesArray.length()) {
                                    repliesList.add(repliesArray.getJSONObject(i))
                                }
                                adapter.updateData(repliesList)
                                rvChat.scrollToPosition(repliesList.size - 1)
                            }
                        }
                    }
                }
            } catch (e: Exception) { }
        }
    }
    
    fun loadChat(showProgress: Boolean) {
        // Cancels a pending silent refresh so its response is not applied alongside this load.
        refreshJob?.cancel()
        // The input row and the banner stay hidden until updateInputState runs after a successful
        // response.
        if (showProgress) {
            progressChat.visibility = View.VISIBLE
            layoutInput.visibility = View.GONE
            tvClosed.visibility = View.GONE
        }
        
        lifecycleScope.launch {
            try {
                val url = "${SecurityUtils.getBaseUrl()}/api/my_reports.php?action=get_replies&token=$userToken&report_id=$reportId"
                val request = Request.Builder().url(url).build()
                
                val body = withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { it.body?.string() }
                } ?: "{}"
                val json = JSONObject(body)
                
                withContext(Dispatchers.Main) {
                    if (showProgress) progressChat.visibility = View.GONE
                    
                    if (json.optInt("code") == 0) {
                        val dataObj = json.optJSONObject("data")
                        if (dataObj != null) {
                            val report = dataObj.optJSONObject("report")
                            // Unlike silentRefresh, this always overwrites the status and always
                            // calls updateInputState below.
                            reportStatus = report?.optString("status", "Pending") ?: "Pending"
                            
                            // Show report subject in the title
                            supportActionBar?.title = report?.optString("subject")

                            val repliesArray = dataObj.optJSONArray("replies")
                            if (repliesArray != null) {
                                // Syncing the count here keeps the next silent poll from redrawing
                                // the same list.
                                lastMessageCount = repliesArray.length()
                                val repliesList = mutableListOf<JSONObject>()
                                for (i in 0 until repliesArray.length()) {
                                    repliesList.add(repliesArray.getJSONObject(i))
                                }
                                adapter.updateData(repliesList)
                                // Guards against scrolling to position -1 when the thread has no
                                // replies.
                                if (repliesList.isNotEmpty()) {
                                    rvChat.scrollToPosition(repliesList.size - 1)
                                }
                            }
                            
                            updateInputState()
                        }
                    } else {
                        Toast.makeText(this@ReportChatActivity, "Failed to load chat", Toast.LENGTH_SHORT).show()
                        // A nonzero code closes the screen on the first load only; a silent reload
                        // after sending keeps it open. The same applies to the network error below.
                        if (showProgress) finish()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (showProgress) progressChat.visibility = View.GONE
                    Toast.makeText(this@ReportChatActivity, "Network error", Toast.LENGTH_SHORT).show()
                    if (showProgress) finish()
                }
            }
        }
    }
    
    fun updateInputState() {
        // Only the exact strings "Fixed" and "Closed" lock the thread. Any other value, including
        // an empty one, shows the input row.
        if (reportStatus == "Fixed" || reportStatus == "Closed") {
            tvClosed.text = "✓ This report has been marked as $reportStatus. No further replies are needed."
            tvClosed.visibility = View.VISIBLE
            layoutInput.visibility = View.GONE
        } else {
            tvClosed.visibility = View.GONE
            layoutInput.visibility = View.VISIBLE
        }
    }
    
    private fun sendReply(message: String) {
        // The message is captured in the form before the field is cleared below.
        val formBody = FormBody.Builder()
            .add("action", "send_reply")
            .add("token", userToken)
            .add("report_id", reportId.toString())
            .add("message", message)
            .build()
            
        // The field is cleared before the request finishes; a failed send puts the typed text back.
        // The form body was already built with it.
        etMessage.setText("")
        // Disabling the field and the button blocks a second send while this request is in flight.
        etMessage.isEnabled = false
        btnSend.isEnabled = false
        
        lifecycleScope.launch {
            try {
                val request = Request.Builder()
                    .url("${SecurityUtils.getBaseUrl()}/api/my_reports.php")
                    .post(formBody)
                    .build()
                
                val body = withContext(Dispatchers.IO) {
                    client.newCall(request).execute().use { it.body?.string() }
                } ?: "{}"
                val json = JSONObject(body)
                
                withContext(Dispatchers.Main) {
                    // The controls are re-enabled before the result is checked, so both outcomes
                    // leave them usable.
                    etMessage.isEnabled = true
                    btnSend.isEnabled = true
                    
                    if (json.optInt("code") == 0) {
                        // Silently refresh chat
                        loadChat(showProgress = false)
                    } else {
                        etMessage.setText(message)
                        Toast.makeText(this@ReportChatActivity, "Failed to send", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    etMessage.isEnabled = true
                    btnSend.isEnabled = true
                    etMessage.setText(message)
                    Toast.makeText(this@ReportChatActivity, "Network error", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow that setDisplayHomeAsUpEnabled added in onCreate; it
        // simply closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
