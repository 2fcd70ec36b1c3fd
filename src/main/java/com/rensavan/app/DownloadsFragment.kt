/*
 * Builds the downloads screen as two tabs. The first is fed by three observer coroutines that
 * receive the database DAO, for active downloads, completed downloads and watch history; the
 * second lists videos already on the device, read from MediaStore once video-read permission is
 * granted. Each list has its own adapter, kept as a fragment field and filled through submitList;
 * only the active list goes through DiffUtil, so progress updates can rebind just the numbers. Row
 * menus and buttons lead to delete and save-to dialogs built by dialogOf, which pass the work to
 * DownloadManagerApp or the copy helpers. Cache size and free space are recalculated off the main
 * thread on every resume.
 */
package com.rensavan.app

import android.Manifest
import android.app.Dialog
import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.DownloadEntity
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadManagerApp
import com.rensavan.app.download.DownloadService
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Downloads tab: continue watching, active downloads, completed films and series folders, and
 * a second tab with the videos already on the device.
 */
class DownloadsFragment : Fragment() {

    lateinit var tvStorageCache: TextView
    lateinit var tvStorageAvailable: TextView
    lateinit var tvDownloadingHeader: TextView
    lateinit var tvDownloadedHeader: TextView
    lateinit var layoutPermissionPrompt: View
    lateinit var layoutNoLocalVideos: View
    lateinit var rvLocalVideos: RecyclerView

    /**
     * The adapters are created with the fragment, not the view, so they outlive view recreation
     * and are attached again in onViewCreated.
     */
    val downloadingAdapter = DownloadingAdapter()
    val downloadedAdapter = DownloadedAdapter()
    val historyAdapter = HistoryAdapter()
    val localVideoAdapter = LocalVideoAdapter()
    var watchHistory: List<HistoryEntity> = emptyList()

    /**
     * One row per series in the completed list. episodes holds the rows behind it, whose ids are
     * used to delete the whole folder, and the count and total size are shown on the row.
     */
    data class FolderItem(
        val seriesId: String,
        val seriesTitle: String,
        val coverUrl: String,
        val episodeCount: Int,
        val totalSizeBytes: Long,
        val episodes: List<DownloadEntity>
    )

    /**
     * durationMs is in milliseconds, as read from MediaStore, and the adapter divides it by 1000
     * before formatting.
     */
    data class LocalVideo(val uri: Uri, val title: String, val sizeBytes: Long, val durationMs: Long)

    /**
     * On API 33 and above, video access needs READ_MEDIA_VIDEO; older releases use
     * READ_EXTERNAL_STORAGE.
     */
    private val videoPermission =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    /**
     * Registered while the fragment is being constructed, which is before it is created, as the
     * result API requires. A refusal leaves the permission prompt on screen.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) loadLocalVideos() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_downloads, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvStorageCache = view.findViewById(R.id.tv_storage_cache)
        tvStorageAvailable = view.findViewById(R.id.tv_storage_available)
        tvDownloadingHeader = view.findViewById(R.id.tv_downloading_header)
        tvDownloadedHeader = view.findViewById(R.id.tv_downloaded_header)
        layoutPermissionPrompt = view.findViewById(R.id.layout_permission_prompt)
        layoutNoLocalVideos = view.findViewById(R.id.layout_no_local_videos)
        rvLocalVideos = view.findViewById(R.id.rv_local_videos)

        // Shared setup for the four lists: a linear layout manager in the given orientation, the
        // list's own nested scrolling turned off, and the adapter attached.
        fun list(id: Int, adapter: RecyclerView.Adapter<*>, orientation: Int = RecyclerView.VERTICAL) =
            view.findViewById<RecyclerView>(id).apply {
                layoutManager = LinearLayoutManager(requireContext(), orientation, false)
                isNestedScrollingEnabled = false
                this.adapter = adapter
            }
        list(R.id.rv_watch_history, historyAdapter, RecyclerView.HORIZONTAL)
        list(R.id.rv_downloading, downloadingAdapter)
        list(R.id.rv_downloaded, downloadedAdapter)
        list(R.id.rv_local_videos, localVideoAdapter)

        view.findViewById<View>(R.id.tab_downloads).setOnClickListener { showTab(local = false) }
        view.findViewById<View>(R.id.tab_local_videos).setOnClickListener { showTab(local = true) }
        view.findViewById<View>(R.id.btn_grant_permission).setOnClickListener { permissionLauncher.launch(videoPermission) }
        view.findViewById<View>(R.id.btn_history_all).setOnClickListener {
            startActivity(Intent(requireContext(), WatchHistoryActivity::class.java))
        }

        val dao = AppDatabase.getDatabase(requireContext()).appDao()
        // The view lifecycle scope ends when the view is destroyed, so the three observers stop
        // with it and start again when the view is recreated.
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch { observeActiveDownloads(dao, this@DownloadsFragment) }
        scope.launch { observeCompletedDownloads(dao, this@DownloadsFragment) }
        scope.launch { observeWatchHistory(dao, this@DownloadsFragment) }
    }

    override fun onResume() {
        super.onResume()
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            // Cache is everything under cacheDir (the player's media cache lives there); space
            // left is that of the volume downloads are written to.
            val (cache, available) = withContext(Dispatchers.IO) {
                // getExternalFilesDir can return null when shared storage is unavailable; internal
                // files storage is then measured instead.
                val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.filesDir
                // walkBottomUp visits every nested entry, and the filter keeps only files so
                // directory entries add nothing to the total.
                ctx.cacheDir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } to StatFs(dir.path).availableBytes
            }
            applyStorageInfo(cache, available)
        }
    }

    private fun showTab(local: Boolean) {
        val v = requireView()
        v.findViewById<View>(R.id.content_downloads).visibility = if (local) View.GONE else View.VISIBLE
        v.findViewById<View>(R.id.content_local_videos).visibility = if (local) View.VISIBLE else View.GONE
        // INVISIBLE rather than GONE keeps each indicator's space, so the tab row does not shift
        // when switching.
        v.findViewById<View>(R.id.indicator_downloads).visibility = if (local) View.INVISIBLE else View.VISIBLE
        v.findViewById<View>(R.id.indicator_local).visibility = if (local) View.VISIBLE else View.INVISIBLE
        val on = ContextCompat.getColor(requireContext(), R.color.pica_cyan)
        val off = ContextCompat.getColor(requireContext(), R.color.pica_muted)
        v.findViewById<TextView>(R.id.tab_downloads).setTextColor(if (local) off else on)
        v.findViewById<TextView>(R.id.tab_local_videos).setTextColor(if (local) on else off)
        if (!local) return
        // Permission is checked on every switch to the local tab, so revoking it in settings
        // brings the prompt back.
        if (ContextCompat.checkSelfPermission(requireContext(), videoPermission) == PackageManager.PERMISSION_GRANTED) {
            loadLocalVideos()
        } else {
            layoutPermissionPrompt.visibility = View.VISIBLE
            layoutNoLocalVideos.visibility = View.GONE
            rvLocalVideos.visibility = View.GONE
        }
    }

    private fun loadLocalVideos() {
        val resolver = requireContext().contentResolver
        viewLifecycleOwner.lifecycleScope.launch {
            val videos = withContext(Dispatchers.IO) {
                val found = mutableListOf<LocalVideo>()
                val columns = arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION)
                // Newest videos come first. A null cursor skips the loop and leaves an empty list;
                // use closes the cursor once the loop ends.
                resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                    "${MediaStore.Video.Media.DATE_ADDED} DESC")?.use { c ->
                    while (c.moveToNext()) {
                        // Column indexes 0 to 3 follow the order of the columns array above, so
                        // the two must change together.
                        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                        // A missing display name becomes an empty title rather than null.
                        found.add(LocalVideo(uri, c.getString(1) ?: "", c.getLong(2), c.getLong(3)))
                    }
                }
                found
            }
            showLocalVideos(this@DownloadsFragment, videos)
        }
    }

    private fun playDownloaded(item: DownloadEntity) {
        val intent = Intent(requireContext(), PlayerActivity::class.java)
        intent.putExtra("movie_id", item.movieId)
        intent.putExtra("movie_title", item.title)
        intent.putExtra("title", item.title)
        intent.putExtra("is_series", item.isSeries)
        // The stored file path goes to the player as local_file_path; the title is sent under two
        // keys, movie_title and title.
        intent.putExtra("local_file_path", item.filePath)
        intent.putExtra("movie_cover", item.coverUrl)
        startActivity(intent)
    }

    /**
     * A plain dialog without a title bar, a transparent window background and full width, so the
     * layout draws its own card shape.
     */
    private fun dialogOf(layout: Int): Pair<Dialog, View> {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(layout, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog to view
    }

    /** Deletes the given downloads (a film, or every episode of a folder) through the engine. */
    private fun showDeleteDialog(title: String, downloadIds: List<String>) {
        val (dialog, view) = dialogOf(R.layout.dialog_delete_confirm)
        view.findViewById<TextView>(R.id.tv_delete_title).text = "Delete download?"
        view.findViewById<TextView>(R.id.tv_delete_message).text = "\"$title\" will be removed from this device."
        view.findViewById<View>(R.id.btn_cancel_delete).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_confirm_delete).setOnClickListener {
            dialog.dismiss()
            // Each id is cancelled on its own; for a series folder, that is one call per episode.
            downloadIds.forEach { DownloadManagerApp.cancelDownload(requireContext(), it) }
        }
        dialog.show()
    }

    /** The save dialog for one film (a DownloadEntity) or a whole series folder (a FolderItem). */
    private fun showSaveDialog(item: Any) {
        val (dialog, view) = dialogOf(R.layout.dialog_save_to)
        // Only a film has a file name to show; for a folder the path label ends at the RensaVan
        // folder.
        val name = if (item is DownloadEntity) File(item.filePath).name else ""
        view.findViewById<TextView>(R.id.tv_save_path).text = "Path: DCIM/RensaVan/$name"
        val btnCancel = view.findViewById<View>(R.id.btn_cancel_save)
        val btnConfirm = view.findViewById<View>(R.id.btn_confirm_save)
        val llProgress = view.findViewById<View>(R.id.ll_saving_progress)
        val pbSaving = view.findViewById<ProgressBar>(R.id.pb_saving)
        val ivCheck = view.findViewById<View>(R.id.iv_saved_check)
        val tvStatus = view.findViewById<TextView>(R.id.tv_saving_status)
        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            btnCancel.visibility = View.GONE
            btnConfirm.visibility = View.GONE
            llProgress.visibility = View.VISIBLE
            pbSaving.progress = 0
            // The Movies directory is resolved on the main thread before the copy moves to the IO
            // dispatcher.
            val moviesDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES)
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // Any item that is not a FolderItem is cast to DownloadEntity, so callers may only
                // pass those two types.
                if (item is FolderItem) {
                    saveBatchItems(item, this@DownloadsFragment, tvStatus, btnCancel, pbSaving, ivCheck, view, dialog)
                } else {
                    // The film's filePath is resolved relative to the app's Movies directory.
                    val src = File(moviesDir, (item as DownloadEntity).filePath)
                    copyVideoToGallery(src, pbSaving, tvStatus, ivCheck, btnConfirm, dialog, btnCancel)
                }
            }
        }
        dialog.show()
    }

    private fun showRowMenu(anchor: View, title: String, downloadIds: List<String>, item: Any) {
        val popup = PopupMenu(requireContext(), anchor)
        popup.menu.add(0, 1, 0, "Delete")
        popup.menu.add(0, 2, 0, "Save to...")
        // Menu id 1 deletes and id 2 saves; returning true marks the click as handled.
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                1 -> showDeleteDialog(title, downloadIds)
                2 -> showSaveDialog(item)
            }
            true
        }
        popup.show()
    }

    inner class DownloadingAdapter : RecyclerView.Adapter<DownloadingAdapter.ViewHolder>() {
        private var items = listOf<DownloadEntity>()

        /**
         * The list is replaced before the diff is dispatched, so the bind calls it triggers read
         * the new items.
         */
        fun submitList(list: List<DownloadEntity>) {
            val diff = DiffUtil.calculateDiff(DownloadingDiffCallback(items, list))
            items = list
            diff.dispatchUpdatesTo(this)
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_download_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_download_title)
            val tvSize: TextView = v.findViewById(R.id.tv_download_size)
            val tvSpeed: TextView = v.findViewById(R.id.tv_download_speed)
            val tvTimeLeft: TextView = v.findViewById(R.id.tv_download_time_left)
            val pbDownload: ProgressBar = v.findViewById(R.id.pb_download)
            val btnPause: TextView = v.findViewById(R.id.btn_download_pause)
            val btnMenu: View = v.findViewById(R.id.btn_download_menu)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_download_active, parent, false))

        /**
         * When the payload list includes PAYLOAD_PROGRESS, only the numbers and bar are refreshed
         * and the cover and listeners are left alone; otherwise the row is fully rebound.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains("PAYLOAD_PROGRESS")) bindProgress(holder, items[position])
            else onBindViewHolder(holder, position)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.title
            holder.ivCover.loadThumbnail(item.downloadId, item.coverUrl)
            // The paused state is read when the row is bound, so one tap sends either resume or
            // pause, and the label changes only when the row is bound again.
            val paused = item.status == DownloadService.STATUS_PAUSED
            holder.btnPause.text = if (paused) "Resume" else "Pause"
            holder.btnPause.setOnClickListener {
                if (paused) DownloadManagerApp.resumeDownload(requireContext(), item.downloadId)
                else DownloadManagerApp.pauseDownload(requireContext(), item.downloadId)
            }
            holder.btnMenu.setOnClickListener { v ->
                val popup = PopupMenu(requireContext(), v)
                popup.menu.add(0, 1, 0, "Cancel download")
                popup.setOnMenuItemClickListener {
                    DownloadManagerApp.cancelDownload(requireContext(), item.downloadId)
                    true
                }
                popup.show()
            }
            bindProgress(holder, item)
        }

        private fun bindProgress(holder: ViewHolder, item: DownloadEntity) {
            val ctx = requireContext()
            val total = item.totalBytes
            // Long arithmetic before the conversion to Int: 50,000,000 of 200,000,000 bytes gives
            // 25. An unknown total of 0 shows 0 % and "--".
            holder.pbDownload.progress = if (total > 0) (item.progressBytes * 100 / total).toInt() else 0
            val totalText = if (total > 0) Formatter.formatShortFileSize(ctx, total) else "--"
            holder.tvSize.text = "${Formatter.formatShortFileSize(ctx, item.progressBytes)} / $totalText"
            val speed = item.downloadSpeedBytes
            // Paused is checked before speed, so a paused row shows "Paused" even if a speed is
            // still stored, and a speed of 0 or less shows "Waiting...".
            when {
                item.status == DownloadService.STATUS_PAUSED -> { holder.tvSpeed.text = "Paused"; holder.tvTimeLeft.text = "" }
                speed <= 0 -> { holder.tvSpeed.text = "Waiting..."; holder.tvTimeLeft.text = "" }
                else -> {
                    holder.tvSpeed.text = "${Formatter.formatShortFileSize(ctx, speed)}/s"
                    // Seconds left is remaining bytes divided by bytes per second: 150,000,000
                    // left at 1,000,000 per second is 150 seconds, shown as "02:30 left". Without
                    // a known total the field stays empty.
                    holder.tvTimeLeft.text = if (total > 0) {
                        "${DateUtils.formatElapsedTime((total - item.progressBytes) / speed)} left"
                    } else ""
                }
            }
        }

        override fun getItemCount() = items.size
    }

    /** Completed films (DownloadEntity rows) and series folders (FolderItem rows). */
    inner class DownloadedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Holds a mix of DownloadEntity and FolderItem. The whole list is replaced and every row
         * rebound on each submit.
         */
        private var items = listOf<Any>()

        fun submitList(list: List<Any>) {
            items = list
            notifyDataSetChanged()
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val tvDuration: TextView = v.findViewById(R.id.tv_completed_duration)
        }

        /**
         * Folders get view type 1 and a SeriesDownloadViewHolder; films get type 0 and the local
         * ViewHolder. Both use the same row layout.
         */
        override fun getItemViewType(position: Int) = if (items[position] is FolderItem) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_download_completed, parent, false)
            return if (viewType == 1) SeriesDownloadViewHolder(v) else ViewHolder(v)
        }

        /**
         * Views are looked up on itemView rather than through the holder, so the same code binds
         * both holder types. Listeners are set again on each bind because rows are recycled.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val v = holder.itemView
            val ivCover = v.findViewById<ImageView>(R.id.iv_completed_cover)
            val tvTitle = v.findViewById<TextView>(R.id.tv_completed_title)
            val tvSize = v.findViewById<TextView>(R.id.tv_completed_size)
            val tvFolder = v.findViewById<TextView>(R.id.tv_completed_folder)
            val tvStatus = v.findViewById<TextView>(R.id.tv_completed_status)
            val tvDuration = v.findViewById<TextView>(R.id.tv_completed_duration)
            v.findViewById<View>(R.id.pb_download_history).visibility = View.GONE
            val btnMenu = v.findViewById<View>(R.id.btn_completed_menu)
            val btnSaveTo = v.findViewById<View>(R.id.btn_save_to)
            when (val item = items[position]) {
                is FolderItem -> {
                    // The tag records the id of the item the row currently shows: the series id
                    // here, the download id for films.
                    v.tag = item.seriesId
                    tvTitle.text = item.seriesTitle
                    ivCover.loadThumbnail(item.seriesId, item.coverUrl)
                    tvSize.text = Formatter.formatShortFileSize(requireContext(), item.totalSizeBytes)
                    tvFolder.text = "${item.episodeCount} episodes"
                    tvStatus.text = "Series folder"
                    tvDuration.visibility = View.GONE
                    v.setOnClickListener {
                        startActivity(Intent(requireContext(), SeriesFolderActivity::class.java)
                            .putExtra("series_id", item.seriesId)
                            .putExtra("series_title", item.seriesTitle))
                    }
                    btnSaveTo.setOnClickListener { showSaveDialog(item) }
                    btnMenu.setOnClickListener { showRowMenu(it, item.seriesTitle, item.episodes.map { e -> e.downloadId }, item) }
                }
                is DownloadEntity -> {
                    v.tag = item.downloadId
                    tvTitle.text = item.title
                    ivCover.loadThumbnail(item.downloadId, item.coverUrl)
                    tvSize.text = Formatter.formatShortFileSize(requireContext(), item.totalBytes)
                    tvFolder.text = " RensaVan"
                    tvStatus.text = "Downloaded"
                    // Cleared first so that a recycled row does not show the previous item's
                    // duration while the new one loads.
                    tvDuration.text = ""
                    tvDuration.visibility = View.VISIBLE
                    viewLifecycleOwner.lifecycleScope.launch {
                        // The cast is valid because DownloadEntity rows always get view type 0,
                        // which creates this ViewHolder.
                        bindDownloadDuration(this@DownloadsFragment, holder as ViewHolder, item.downloadId, item)
                    }
                    v.setOnClickListener { playDownloaded(item) }
                    btnSaveTo.setOnClickListener { showSaveDialog(item) }
                    btnMenu.setOnClickListener { showRowMenu(it, item.title, listOf(item.downloadId), item) }
                }
            }
        }

        override fun getItemCount() = items.size
    }

    /** The continue-watching row. */
    inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
        private var items = listOf<HistoryEntity>()

        fun submitList(list: List<HistoryEntity>) {
            items = list
            notifyDataSetChanged()
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivCover: ImageView = v.findViewById(R.id.iv_history_cover)
            val tvTitle: TextView = v.findViewById(R.id.tv_history_title)
            val pbHistory: ProgressBar = v.findViewById(R.id.pb_history)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_watch_history, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.title
            holder.ivCover.loadThumbnail(item.movieId, item.coverUrl)
            // Percent watched: 30 out of 120 gives 25. A duration of 0 shows an empty bar instead
            // of dividing by zero.
            holder.pbHistory.progress = if (item.duration > 0) ((item.progress * 100) / item.duration).toInt() else 0
            holder.itemView.setOnClickListener {
                // Playback starts inside the view scope, so it is dropped if the view is destroyed
                // first.
                viewLifecycleOwner.lifecycleScope.launch { launchHistoryPlayback(this@DownloadsFragment, item) }
            }
        }

        override fun getItemCount() = items.size
    }

    /** Videos already on the device, read from MediaStore; a tap hands the video to a player app. */
    inner class LocalVideoAdapter : RecyclerView.Adapter<LocalVideoAdapter.ViewHolder>() {
        private var items = listOf<LocalVideo>()

        fun submitList(list: List<LocalVideo>) {
            items = list
            notifyDataSetChanged()
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val ivThumb: ImageView = v.findViewById(R.id.iv_local_thumb)
            val tvTitle: TextView = v.findViewById(R.id.tv_local_title)
            val tvDuration: TextView = v.findViewById(R.id.tv_local_duration)
            val tvSize: TextView = v.findViewById(R.id.tv_local_size)
            val btnPlay: View = v.findViewById(R.id.btn_local_play)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_local_video, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.tvTitle.text = item.title
            // Milliseconds become whole seconds before formatting: 125,000 ms is 125 s, shown as
            // "02:05".
            holder.tvDuration.text = DateUtils.formatElapsedTime(item.durationMs / 1000)
            holder.tvSize.text = Formatter.formatShortFileSize(requireContext(), item.sizeBytes)
            Glide.with(this@DownloadsFragment).load(item.uri).placeholder(R.drawable.bg_panel_card).centerCrop().into(holder.ivThumb)
            // One listener serves both the row and the play button. The read grant lets whichever
            // app handles the video open the MediaStore content URI.
            val play = View.OnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(item.uri, "video/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
            holder.itemView.setOnClickListener(play)
            holder.btnPlay.setOnClickListener(play)
        }

        override fun getItemCount() = items.size
    }
}
