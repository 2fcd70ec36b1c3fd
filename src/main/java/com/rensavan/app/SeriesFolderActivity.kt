/*
 * Shows the finished downloads of one series as a list of episodes, ordered by a number taken from
 * each episode's name or title, with a watch-progress bar drawn from history. Two lifecycle-scoped
 * flows from the app DAO feed the screen: one replaces the shared watchHistory list and rebinds
 * the rows, the other sorts the completed downloads and hands them to the adapter. Each row opens
 * the player on the local file, offers deletion through a confirm dialog, and can copy the video
 * into DCIM/RensaVan with a progress dialog. The copy runs on the IO dispatcher and posts view
 * changes back to the main thread, checking that the activity is still alive before the final
 * update.
 */
package com.rensavan.app

import android.app.Dialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadManagerApp

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class SeriesFolderActivity : AppCompatActivity() {

    private lateinit var rvEpisodes: RecyclerView
    private val adapter = EpisodeAdapter()
    /**
     * Read by onBindViewHolder for every row and replaced as a whole on each history emission.
     * Until the first emission it is empty, so no progress bars show.
     */
    private var watchHistory: List<HistoryEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_folder)

        val seriesId = intent.getStringExtra("series_id") ?: ""
        val seriesTitle = intent.getStringExtra("series_title") ?: "Episodes"

        findViewById<TextView>(R.id.tv_folder_title).text = seriesTitle
        findViewById<View>(R.id.btn_folder_back).setOnClickListener { finish() }

        rvEpisodes = findViewById(R.id.rv_folder_episodes)
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        rvEpisodes.adapter = adapter

        val dao = AppDatabase.getDatabase(this).appDao()


        // Separate coroutines are needed because each collectLatest suspends for as long as its
        // flow runs. Both are cancelled with the activity's lifecycle. A history change only
        // rebinds the rows and leaves the adapter's list as it is.
        lifecycleScope.launch {
            dao.getWatchHistory().collectLatest { history ->
                watchHistory = history
                adapter.notifyDataSetChanged()
            }
        }

        lifecycleScope.launch {
            // sortedBy is stable, so episodes that share a number keep the DAO's order. This
            // includes episodes that all fall back to 1.
            dao.getCompletedEpisodesForSeries(seriesId).collectLatest { downloads ->
                // Sort by episode number
                val sorted = downloads.sortedBy { item ->
                    extractEpisodeNumber(item)
                }
                adapter.submitList(sorted)
            }
        }
    }

    /**
     * Tries three sources in order. An "Episode"/"EPS" marker in episodeName comes first, then the
     * same marker in title, then the first run of digits in episodeName, and finally 1. For
     * example, "EPS 12 Finale" gives 12. A name of "Part 3" with a title of "Show Episode 7" gives
     * 7, and "Part 3" with no marker in the title gives 3. A digit run too large for Int also
     * gives 1.
     */
    private fun extractEpisodeNumber(item: DownloadEntity): Int {
        val ep1 = "(?:Episode|EPS)\\s*(\\d+)".toRegex(RegexOption.IGNORE_CASE).find(item.episodeName)
        if (ep1 != null) return ep1.groupValues[1].toIntOrNull() ?: 1
        
        val ep2 = "(?:Episode|EPS)\\s*(\\d+)".toRegex(RegexOption.IGNORE_CASE).find(item.title)
        if (ep2 != null) return ep2.groupValues[1].toIntOrNull() ?: 1

        val ep3 = "(\\d+)".toRegex().find(item.episodeName)
        if (ep3 != null) return ep3.groupValues[1].toIntOrNull() ?: 1

        return 1
    }

    /**
     * The row is not removed here. The list changes only when the completed-downloads flow emits
     * again.
     */
    private fun showDeleteDialog(downloadId: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(view)
        
        // A transparent window background lets the inflated layout's own background show. The
        // dialog then spans the full width and wraps its content height.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        view.findViewById<View>(R.id.btn_cancel_delete).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_confirm_delete).setOnClickListener {
            dialog.dismiss()
            DownloadManagerApp.cancelDownload(this, downloadId)
        }

        dialog.show()
    }

    private fun saveToGallery(item: DownloadEntity) {
        // filePath is resolved against the app-specific Movies directory. A missing file stops the
        // method before any dialog appears.
        val sourceFile = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), item.filePath)
        if (!sourceFile.exists()) {
            Toast.makeText(this, "File not found", Toast.LENGTH_SHORT).show()
            return
        }

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_save_to, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Show path
        val tvPath = view.findViewById<TextView>(R.id.tv_save_path)
        // The label always names DCIM/RensaVan, whichever write branch runs later.
        tvPath.text = "Path: DCIM/RensaVan/${sourceFile.name}"

        val btnCancel = view.findViewById<View>(R.id.btn_cancel_save)
        val btnConfirm = view.findViewById<View>(R.id.btn_confirm_save)
        val llProgress = view.findViewById<View>(R.id.ll_saving_progress)
        val pbSaving = view.findViewById<ProgressBar>(R.id.pb_saving)
        val ivCheck = view.findViewById<View>(R.id.iv_saved_check)
        val tvStatus = view.findViewById<TextView>(R.id.tv_saving_status)

        btnCancel.setOnClickListener { dialog.dismiss() }

        btnConfirm.setOnClickListener {
            // Hiding both buttons stops a second tap from starting another copy. The cancel button
            // comes back only on failure, relabelled CLOSE.
            btnCancel.visibility = View.GONE
            btnConfirm.visibility = View.GONE
            llProgress.visibility = View.VISIBLE
            pbSaving.progress = 0

            // All file and MediaStore work runs on IO, and the views are only touched from
            // main-thread coroutines.
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val contentValues = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, sourceFile.name)
                        put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                        // RELATIVE_PATH exists only from Android Q onward. Below Q, the entry is
                        // inserted without a folder hint.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/RensaVan")
                        }
                    }

                    val fileSize = sourceFile.length()
                    var copied = 0L
                    var lastUpdate = System.currentTimeMillis()
                    // The local function captures copied and lastUpdate, so both destination
                    // branches report progress the same way.
                    fun copyStreams(input: InputStream, output: OutputStream) {
                        val buffer = ByteArray(8192)
                        var bytes: Int
                        while (input.read(buffer).also { bytes = it } != -1) {
                            output.write(buffer, 0, bytes)
                            copied += bytes
                            val now = System.currentTimeMillis()
                            // Updates are throttled to roughly one per 100 ms. For example, 20 MB
                            // copied of a 50 MB file gives 40%. An empty file never enters the
                            // loop, so fileSize 0 is never divided by.
                            if (now - lastUpdate > 100) {
                                lastUpdate = now
                                val percent = ((copied.toDouble() / fileSize) * 100).toInt()
                                // Each throttled update starts its own main-thread coroutine
                                // instead of blocking the copy loop.
                                lifecycleScope.launch(Dispatchers.Main) {
                                    pbSaving.progress = percent
                                    tvStatus.text = "Saving to gallery... $percent%"
                                }
                            }
                        }
                    }

                    // The MediaStore insert is tried first. The direct-file branch below is used
                    // only when it returns null.
                    val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                    if (uri != null) {
                        contentResolver.openOutputStream(uri)?.use { output ->
                            FileInputStream(sourceFile).use { input -> copyStreams(input, output) }
                        }
                    } else {
                        // This runs only when the MediaStore insert returns null. It writes
                        // straight into public DCIM/RensaVan, and an existing file with the same
                        // name is overwritten.
                        val dcimDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "RensaVan")
                        if (!dcimDir.exists()) dcimDir.mkdirs()
                        val destFile = File(dcimDir, sourceFile.name)
                        FileOutputStream(destFile).use { output ->
                            FileInputStream(sourceFile).use { input -> copyStreams(input, output) }
                        }
                        // Scanning the new path makes the file directly written to DCIM show up in
                        // gallery apps.
                        MediaScannerConnection.scanFile(this@SeriesFolderActivity, arrayOf(destFile.toString()), null, null)
                    }

                    withContext(Dispatchers.Main) {
                        // The dialog's views may outlive a finishing activity, so the final update
                        // is skipped in that case.
                        if (!isFinishing && !isDestroyed) {
                            pbSaving.progress = 100
                            ivCheck.visibility = View.VISIBLE
                            tvStatus.text = "Saved successfully!"
                            tvStatus.setTextColor(Color.parseColor("#00E676"))
                            // After showing success, the dialog closes itself after 1.5 seconds.
                            view.postDelayed({ dialog.dismiss() }, 1500)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        if (!isFinishing && !isDestroyed) {
                            tvStatus.text = AppErrors.friendly(e)
                            tvStatus.setTextColor(Color.RED)
                            // The exception is turned into display text by AppErrors.friendly. The
                            // cancel view is cast to TextView so it can be relabelled as the only
                            // way out.
                            btnCancel.visibility = View.VISIBLE
                            (btnCancel as TextView).text = "CLOSE"
                        }
                    }
                }
            }
        }

        dialog.show()
    }

    /**
     * An inner class, so it can reach extractEpisodeNumber, watchHistory and saveToGallery on the
     * activity.
     */
    inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {
        private var items = listOf<DownloadEntity>()

        /**
         * Swaps the whole list and redraws every row, with no diffing.
         */
        fun submitList(list: List<DownloadEntity>) {
            items = list
            notifyDataSetChanged()
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_completed_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_completed_title)
            val tvSize: TextView = v.findViewById(R.id.tv_completed_size)
            val tvFolder: TextView = v.findViewById(R.id.tv_completed_folder)
            val tvStatus: TextView = v.findViewById(R.id.tv_completed_status)
            val btnMenu: ImageView = v.findViewById(R.id.btn_completed_menu)
            /**
             * These two lookups are nullable because findViewById returns null when the layout
             * lacks the id. Binding therefore uses safe calls on them.
             */
            val btnSaveTo: TextView? = v.findViewById(R.id.btn_save_to)
            val pbHistory: ProgressBar? = v.findViewById(R.id.pb_download_history)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download_completed, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            val epNum = extractEpisodeNumber(item)
            val displayTitle = if (item.episodeName.isNotBlank()) {
                "${item.seriesTitle} - ${item.episodeName}"
            } else {
                "${item.seriesTitle} - Episode $epNum"
            }

            holder.tvTitle.text = displayTitle
            holder.ivCover.loadThumbnail(item.movieId, item.coverUrl)
            holder.tvSize.text = Formatter.formatShortFileSize(this@SeriesFolderActivity, item.totalBytes)
            holder.tvFolder.text = " RensaVan"
            holder.tvStatus.text = "Downloaded"
            
            // For series items, the history key is seriesId and episode number joined by an
            // underscore, e.g. seriesId "abc" and episode 4 give "abc_4". The download's own
            // movieId is also accepted, and the first matching history entry wins.
            val epMovieId = if (item.isSeries) "${item.seriesId}_${epNum}" else item.movieId
            val hist = watchHistory.find { it.movieId == epMovieId || it.movieId == item.movieId }
            if (hist != null && hist.duration > 0 && holder.pbHistory != null) {
                holder.pbHistory.visibility = View.VISIBLE
                // Shows the percentage watched. For example, progress 300 of duration 1200 gives
                // 25. The duration > 0 check above keeps this from dividing by zero.
                holder.pbHistory.progress = ((hist.progress * 100) / hist.duration).toInt()
            } else {
                holder.pbHistory?.visibility = View.GONE
            }
            holder.btnSaveTo?.visibility = View.VISIBLE
            holder.btnSaveTo?.setOnClickListener {
                saveToGallery(item)
            }

            // Menu ids 1 and 2 map to delete and save. Returning true marks every click as
            // handled.
            holder.btnMenu.setOnClickListener { v ->
                val popup = PopupMenu(this@SeriesFolderActivity, v)
                popup.menu.add(0, 1, 0, "Delete")
                popup.menu.add(0, 2, 0, "Save to...")
                popup.setOnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        1 -> showDeleteDialog(item.downloadId)
                        2 -> saveToGallery(item)
                    }
                    true
                }
                popup.show()
            }

            holder.itemView.setOnClickListener {
                val intent = Intent(this@SeriesFolderActivity, PlayerActivity::class.java)
                // The player gets seriesId, or movieId when seriesId is empty, plus the same
                // episode number used in the title. is_series is sent as true for every row.
                intent.putExtra("movie_id", item.seriesId.ifEmpty { item.movieId })
                intent.putExtra("movie_title", item.seriesTitle.ifEmpty { item.title })
                intent.putExtra("title", displayTitle)
                intent.putExtra("episode", epNum)
                intent.putExtra("episode_name", item.episodeName)
                intent.putExtra("is_series", true)
                intent.putExtra("local_file_path", item.filePath)
                intent.putExtra("movie_cover", item.coverUrl)
                startActivity(intent)
            }
        }

        override fun getItemCount() = items.size
    }
}
