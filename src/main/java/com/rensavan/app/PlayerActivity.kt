/*
 * Reads the title, episode and an optional local file from the intent, restores the saved position
 * from watch history, then loadStream either plays the file or asks the backend for a stream
 * answer whose URL, subtitles and resolutions feed initPlayer and the side panels. Each new stream
 * releases the old ExoPlayer and builds a fresh one, carrying over mute, subtitle choice and
 * savedPlaybackPosition. The quality, episodes and subtitles panels share one side panel and swap
 * in their own adapters. onPause writes the position back to history under historyKey, the same
 * key the detail screen reads for episode progress.
 */
package com.rensavan.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.PicaStreamResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

import java.io.File

/**
 * Plays one title: a stream asked from the backend (movieId, season, episode, resolution) or a
 * downloaded file, with quality, episode and subtitle side panels, lock, mute and download.
 * The position is kept in watch history under movieId, or "movieId_episode" for a series.
 */
class PlayerActivity : AppCompatActivity() {

    /** One row of the episodes side panel; localPath is set when the episode is downloaded. */
    data class EpisodeItem(val season: Int, val number: Int, val title: String, val localPath: String?)

    /**
     * Shared OkHttp client; helpers that receive this activity reach it through this field.
     */
    val client: OkHttpClient = NetworkModule.client

    /**
     * Kept public so helper functions that receive this activity can read and change it.
     */
    var movieId = ""
    var movieTitle = ""
    var isSeries = false
    var isUgandan = false
    var currentSeason = 1
    var currentEpisode = 1
    var episodeName = ""
    /** 0 lets the backend choose; the stream answer names the one it chose. */
    var currentResolution = 0
    /**
     * Non-null means playback of a downloaded file instead of a stream.
     */
    var localFilePath: String? = null
    /**
     * The position initPlayer seeks to; filled from history at start and by savePosition on pause.
     */
    var savedPlaybackPosition = 0L
    /**
     * Null between releasePlayer and the next initPlayer.
     */
    var player: ExoPlayer? = null

    private var movieCover = ""
    /**
     * URL of the remote stream now playing; empty while loading, on error or for a local file, and
     * the download button refuses while it is empty.
     */
    private var currentStreamUrl = ""
    /**
     * Subtitle list from the stream answer; selectedSubtitle holds an index into it.
     */
    private var subtitles: JSONArray? = null
    /**
     * Null until a stream answer arrives; the quality panel refuses to open before then.
     */
    private var availableResolutions: JSONArray? = null
    /**
     * Subtitles start on; the panel's Off row turns them off.
     */
    private var subtitlesOn = true
    /**
     * Kept while subtitles are off, so the next player rebuild still uses this choice.
     */
    private var selectedSubtitle = 0
    private var isMuted = false
    /**
     * Timed job started by tapping the lock overlay; cancelled on each new tap and on lock
     * changes.
     */
    private var unlockJob: Job? = null

    private lateinit var playerView: PlayerView
    private var customSubtitleView: SubtitleView? = null
    private lateinit var topBar: View
    private lateinit var titleText: TextView
    private lateinit var loadingView: View
    private lateinit var errorText: TextView
    private lateinit var sidePanel: View
    private lateinit var lockOverlay: View
    private lateinit var btnUnlock: View
    private lateinit var btnMute: TextView
    private lateinit var btnDownload: View

    /**
     * The same preferences file as the detail screen, holding the token and email.
     */
    private val prefs by lazy { getSharedPreferences("pica_prefs", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        movieId = intent.getStringExtra("movie_id") ?: ""
        // isSeries is read before the title, whose fallback strips " - Ep N" only for series:
        // "Show - Ep 3" becomes "Show".
        isSeries = intent.getBooleanExtra("is_series", false)
        // History sends only "title", which for a series reads "Title - Ep N".
        movieTitle = intent.getStringExtra("movie_title")
            ?: intent.getStringExtra("title")?.let { if (isSeries) it.substringBefore(" - Ep ") else it } ?: ""
        movieCover = intent.getStringExtra("movie_cover") ?: ""
        // Season and episode default to 1.
        currentSeason = intent.getIntExtra("season", 1)
        currentEpisode = intent.getIntExtra("episode", 1)
        episodeName = intent.getStringExtra("episode_name") ?: ""
        // An empty path counts as none, so the stream is used.
        localFilePath = intent.getStringExtra("local_file_path")?.takeIf { it.isNotEmpty() }
        isUgandan = intent.getBooleanExtra("is_ugandan", false)

        playerView = findViewById(R.id.exo_player_view)
        customSubtitleView = findViewById(R.id.custom_subtitle_view)
        topBar = findViewById(R.id.player_top_bar)
        titleText = findViewById(R.id.player_title_text)
        loadingView = findViewById(R.id.player_loading)
        errorText = findViewById(R.id.player_error)
        sidePanel = findViewById(R.id.player_side_panel)
        lockOverlay = findViewById(R.id.lock_overlay)
        btnUnlock = findViewById(R.id.btn_unlock)
        btnMute = findViewById(R.id.player_mute_btn)
        btnDownload = findViewById(R.id.player_download_btn)
        // The side panel list gets its layout once; each panel swaps only the adapter.
        findViewById<RecyclerView>(R.id.side_panel_rv).layoutManager = LinearLayoutManager(this)

        findViewById<View>(R.id.player_back_btn).setOnClickListener { finish() }
        findViewById<View>(R.id.side_panel_close).setOnClickListener { hideSidePanel() }
        findViewById<View>(R.id.player_quality_btn).setOnClickListener { openQualityPanel() }
        findViewById<View>(R.id.player_episodes_btn).setOnClickListener { openEpisodesPanel() }
        findViewById<View>(R.id.player_subtitles_btn).setOnClickListener { openSubtitlesPanel() }
        // playNextEpisode suspends, so it runs in a coroutine on the activity's scope.
        findViewById<View>(R.id.player_next_ep_btn).setOnClickListener { lifecycleScope.launch { playNextEpisode() } }
        findViewById<View>(R.id.player_lock_btn).setOnClickListener { setLocked(true) }
        btnUnlock.setOnClickListener { setLocked(false) }
        lockOverlay.setOnClickListener {
            btnUnlock.visibility = View.VISIBLE
            // Cancelling the earlier job leaves only the latest tap's timer running.
            unlockJob?.cancel()
            unlockJob = lifecycleScope.launch { showUnlockButtonTemporarily(btnUnlock) }
        }
        btnMute.setOnClickListener {
            isMuted = !isMuted
            applyMute()
        }
        btnDownload.setOnClickListener { startDownload() }
        // Tapping the error message asks for the stream again.
        errorText.setOnClickListener { reloadStreamIfAlive() }
        // Episode and next buttons appear only for series.
        findViewById<View>(R.id.player_episodes_btn).visibility = if (isSeries) View.VISIBLE else View.GONE
        findViewById<View>(R.id.player_next_ep_btn).visibility = if (isSeries) View.VISIBLE else View.GONE

        lifecycleScope.launch {
            // Resume where this title (or episode) was left.
            val saved = withContext(Dispatchers.IO) {
                // The lookup runs on IO before loadStream, so the saved position is known before
                // the player is built.
                AppDatabase.getDatabase(this@PlayerActivity).appDao().getHistorySync(historyKey())
            }
            // A stored position of 0 leaves playback at the start.
            if (saved != null && saved.progress > 0) savedPlaybackPosition = saved.progress
            // A title opened without a name fetches it from the detail endpoint first; local files
            // keep what they were given.
            if (movieTitle.isBlank() && localFilePath == null) fillTitleFromDetail()
            loadStream()
        }
    }

    /** Plays localFilePath when set, else asks the backend for the stream of the current episode and quality. */
    fun loadStream() {
        hideSidePanel()
        // The title playing so far stops; its URL is no longer the one to download.
        releasePlayer()
        currentStreamUrl = ""
        errorText.visibility = View.GONE
        // The spinner shows until the player or an error replaces it.
        loadingView.visibility = View.VISIBLE
        updateTitle()
        val local = localFilePath
        if (!local.isNullOrEmpty()) {
            playLocalFile(local)
            return
        }
        // Online playback shows download and quality; playLocalFile hides them.
        btnDownload.visibility = View.VISIBLE
        findViewById<View>(R.id.player_quality_btn).visibility = View.VISIBLE
        // Online the next episode is always asked of the backend.
        if (isSeries) updateNextEpisodeButton(this, true)
        // An empty token is still sent, and the backend answer decides.
        val token = prefs.getString("user_token", "") ?: ""
        val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=stream&subjectId=$movieId" +
            "&se=$currentSeason&ep=$currentEpisode&resolution=$currentResolution&token=$token"
        lifecycleScope.launch {
            try {
                // The request runs on the IO dispatcher; the JSON is parsed back on the activity's
                // scope.
                val body = withContext(Dispatchers.IO) { fetchBody(this@PlayerActivity, Request.Builder().url(url)) }
                val json = JSONObject(body)
                val data = json.optJSONObject("data")
                // Success needs code 0 and a data object; a missing code defaults to 1 and counts
                // as an error.
                if (json.optInt("code", 1) == 0 && data != null) {
                    val result = PicaStreamResult(
                        data.optString("streamUrl"),
                        data.optJSONArray("subtitles"),
                        data.optJSONArray("availableResolutions")
                    )
                    availableResolutions = result.availableResolutions
                    // The backend may name the resolution it chose; without one the requested
                    // value stays.
                    currentResolution = data.optInt("resolution", currentResolution)
                    playStreamOrError(this@PlayerActivity, result.streamUrl, result.subtitles)
                } else {
                    // The error text is msg, else message, else empty.
                    showStreamError(this@PlayerActivity, json, json.optString("msg", json.optString("message")))
                }
            } catch (e: Exception) {
                // Network failures and unparsable answers both land here.
                showFriendlyError(this@PlayerActivity, e)
            }
        }
    }

    private fun playLocalFile(path: String) {
        btnDownload.visibility = View.GONE
        findViewById<View>(R.id.player_quality_btn).visibility = View.GONE
        // Downloads store a name relative to the app's Movies folder.
        val file = File(path).takeIf { it.isAbsolute } ?: File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), path)
        // A stored "Film.mp4" is looked up as Film.mp4 in the app's external Movies folder; a
        // missing file shows an error instead of a player.
        if (!file.exists()) {
            showError(AppErrors.FILE_NOT_FOUND)
            return
        }
        // No subtitles are passed, so the subtitles panel reports none for local files.
        initPlayer(Uri.fromFile(file).toString(), null)
        // For a local series episode, the next button depends on whether the next episode is
        // downloaded.
        if (isSeries) lifecycleScope.launch {
            val db = AppDatabase.getDatabase(this@PlayerActivity)
            val hasNext = withContext(Dispatchers.IO) { hasNextLocalEpisode(db, this@PlayerActivity) }
            updateNextEpisodeButton(this@PlayerActivity, hasNext)
        }
    }

    /** Builds a fresh player for [streamUrl] (cached when remote) and starts it at savedPlaybackPosition. */
    fun initPlayer(streamUrl: String, subtitles: JSONArray?) {
        // Any previous player is released before the new one is built.
        releasePlayer()
        // Only a remote URL is kept for downloading; local playback leaves it empty.
        currentStreamUrl = if (localFilePath.isNullOrEmpty()) streamUrl else ""
        this.subtitles = subtitles
        // DefaultDataSource handles both file and http URIs; cross-protocol redirects let a
        // request move between http and https.
        val upstream = DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true))
        // Remote streams read through the shared ExoPlayerCache so replays and seeks back can
        // reuse cached bytes; file URIs skip the cache.
        val dataSource = if (streamUrl.startsWith("http")) {
            CacheDataSource.Factory().setCache(ExoPlayerCache.getInstance(this)).setUpstreamDataSourceFactory(upstream)
        } else upstream
        val exo = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(dataSource)).build()
        // The range is empty when subtitles is null, so the non-null assertion runs only with a
        // list; entries without an object or url are skipped.
        val subConfigs = (0 until (subtitles?.length() ?: 0)).mapNotNull { i ->
            val s = subtitles!!.optJSONObject(i) ?: return@mapNotNull null
            val subUrl = s.optString("url")
            if (subUrl.isEmpty()) return@mapNotNull null
            // A url ending in .srt is SubRip and anything else WebVTT; empty lang or label become
            // null, and only the first entry is flagged default.
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                .setMimeType(if (subUrl.endsWith(".srt")) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT)
                .setLanguage(s.optString("lang").ifEmpty { null })
                .setLabel(s.optString("label").ifEmpty { null })
                .setSelectionFlags(if (i == 0) C.SELECTION_FLAG_DEFAULT else 0)
                .build()
        }
        exo.setMediaItem(MediaItem.Builder().setUri(streamUrl).setSubtitleConfigurations(subConfigs).build())
        exo.addListener(PlayerUiListener(customSubtitleView, this))
        exo.addListener(object : Player.Listener {
            // Playback failures are turned into friendly text in the error view.
            override fun onPlayerError(error: PlaybackException) {
                showError(AppErrors.friendly(error))
            }
        })
        // Cues go to the custom subtitle view only.
        playerView.subtitleView?.visibility = View.GONE
        playerView.player = exo
        player = exo
        // Mute and subtitle choices are reapplied to the new player so they survive quality and
        // episode changes.
        applyMute()
        applySubtitles(null)
        // Seeking before prepare makes playback start at the saved position.
        if (savedPlaybackPosition > 0) exo.seekTo(savedPlaybackPosition)
        exo.prepare()
        exo.playWhenReady = true
    }

    /**
     * Hides the spinner and shows the message; tapping it asks for the stream again.
     */
    fun showError(message: String) {
        loadingView.visibility = View.GONE
        errorText.text = message
        errorText.visibility = View.VISIBLE
    }

    /**
     * Shared by the quality, episodes and subtitles panels; each call replaces the adapter.
     */
    fun showSidePanel(title: String, adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        findViewById<TextView>(R.id.side_panel_title).text = title
        findViewById<RecyclerView>(R.id.side_panel_rv).adapter = adapter
        sidePanel.visibility = View.VISIBLE
    }

    fun hideSidePanel() {
        sidePanel.visibility = View.GONE
    }

    /**
     * Same guard as the detail screen: no dialog on a finishing or destroyed activity.
     */
    fun showOutOfCreditsDialog(token: String, message: String) {
        if (isDestroyed || isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Out of download credits")
            .setMessage(message)
            .setPositiveButton("Load more") { _, _ ->
                startActivity(Intent(this, SubscriptionActivity::class.java).putExtra("user_token", token))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun updateTitle() {
        // Series read "<title> - <episodeName>", or "<title> - Episode 4" when the name is blank.
        titleText.text = if (isSeries) "$movieTitle - ${episodeName.ifBlank { "Episode $currentEpisode" }}" else movieTitle
    }

    private suspend fun fillTitleFromDetail() {
        try {
            // The detail answer sets the title and fills the cover only if none came with the
            // intent.
            val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=detail&subjectId=$movieId"
            val data = JSONObject(withContext(Dispatchers.IO) { fetchDetailBody(this@PlayerActivity, url) }).optJSONObject("data")
            // A missing data object leaves the title empty.
            movieTitle = data?.optString("title").orEmpty()
            if (movieCover.isEmpty()) movieCover = data?.optString("coverUrl").orEmpty()
        } catch (_: Exception) {
            // The stream request reports network trouble.
        }
    }

    private fun openQualityPanel() {
        // Null until the first successful stream answer.
        val res = availableResolutions
        if (res == null) {
            Toast.makeText(this, AppErrors.STREAM_NOT_READY, Toast.LENGTH_SHORT).show()
            return
        }
        // Zero and negative values are dropped and the rest sorted high to low: [480, 0, 1080]
        // gives 1080P then 480P.
        val list = (0 until res.length()).map { res.optInt(it) }.filter { it > 0 }.sortedDescending()
        showQualitySidePanel(list.map { "${it}P" to it })
    }

    private fun openEpisodesPanel() {
        lifecycleScope.launch {
            val db = AppDatabase.getDatabase(this@PlayerActivity)
            // Downloaded episodes are read first, so the panel still has rows offline.
            val local = withContext(Dispatchers.IO) { loadDownloadedEpisodes(db) }
            val eps = mutableListOf<EpisodeItem>()
            try {
                val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=episodes&subjectId=$movieId"
                val json = JSONObject(withContext(Dispatchers.IO) { fetchEpisodesBody(url) })
                val data = json.optJSONObject("data")
                // Seasons sit under list or seasons; with neither the array is empty and no online
                // episodes are added.
                val seasons = data?.optJSONArray("list") ?: data?.optJSONArray("seasons") ?: JSONArray()
                for (i in 0 until seasons.length()) {
                    val s = seasons.optJSONObject(i) ?: continue
                    // The season number comes from se, season or seasonNumber, else the 1-based
                    // position.
                    val se = s.optInt("se", s.optInt("season", s.optInt("seasonNumber", i + 1)))
                    // A season without an episodes or list array is treated as a single episode
                    // itself.
                    val list = s.optJSONArray("episodes") ?: s.optJSONArray("list") ?: JSONArray().put(s)
                    for (j in 0 until list.length()) {
                        val e = list.optJSONObject(j) ?: continue
                        // Missing episode numbers take their 1-based position; blank or "null"
                        // titles become "Episode N".
                        val n = e.optInt("episode", j + 1)
                        val t = e.optString("title").takeUnless { it.isBlank() || it == "null" } ?: "Episode $n"
                        // A download is matched by episode number alone, and its path is attached
                        // to the row.
                        eps.add(EpisodeItem(e.optInt("se", se), n, t, local.find { it.episodeNumber == n }?.filePath))
                    }
                }
            } catch (_: Exception) {
                // Offline: the downloaded episodes are still listed.
            }
            // When the online list is empty, downloaded episodes are listed in number order as
            // season 1.
            if (eps.isEmpty()) local.sortedBy { it.episodeNumber }.forEach {
                eps.add(EpisodeItem(1, it.episodeNumber, it.episodeName.ifEmpty { "Episode ${it.episodeNumber}" }, it.filePath))
            }
            if (eps.isEmpty()) Toast.makeText(this@PlayerActivity, AppErrors.EPISODE_LOAD_FAILED, Toast.LENGTH_SHORT).show()
            else showEpisodesSidePanel(eps)
        }
    }

    private fun openSubtitlesPanel() {
        val subs = subtitles
        if (subs == null || subs.length() == 0) {
            Toast.makeText(this, "No subtitles for this video", Toast.LENGTH_SHORT).show()
            return
        }
        // Row 0 is Off; row i is subtitle i - 1, labelled by label, else lang, else empty.
        val labels = listOf("Off") + (0 until subs.length()).map { i ->
            subs.optJSONObject(i)?.let { it.optString("label").ifEmpty { it.optString("lang") } } ?: ""
        }
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                SubtitleViewHolder(layoutInflater.inflate(R.layout.item_episode, parent, false))

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val tv = holder.itemView.findViewById<TextView>(R.id.tv_episode_title)
                tv.text = labels[position]
                // Off is highlighted while subtitles are off; otherwise the row of
                // selectedSubtitle is.
                val selected = if (position == 0) !subtitlesOn else subtitlesOn && selectedSubtitle == position - 1
                tv.setTextColor(if (selected) Color.parseColor("#00D2F5") else Color.WHITE)
                holder.itemView.setOnClickListener {
                    hideSidePanel()
                    // Choosing Off keeps selectedSubtitle, so it is still known when subtitles
                    // come back on.
                    subtitlesOn = position > 0
                    applySubtitles(if (position > 0) position - 1 else null)
                }
            }

            override fun getItemCount() = labels.size
        }
        showSidePanel("Subtitles", adapter)
    }

    /** Turns text tracks on (the subtitle at [index], else the one chosen before) or off. */
    private fun applySubtitles(index: Int?) {
        if (index != null) selectedSubtitle = index
        // The custom view follows subtitlesOn even before a player exists.
        customSubtitleView?.visibility = if (subtitlesOn) View.VISIBLE else View.GONE
        val p = player ?: return
        // The chosen subtitle's language becomes the preferred text language; an empty or missing
        // lang sets no preference.
        val lang = subtitles?.optJSONObject(selectedSubtitle)?.optString("lang")
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesOn)
            .setPreferredTextLanguage(lang?.ifEmpty { null })
            .build()
    }

    private fun applyMute() {
        // Also called after each rebuild, since a new ExoPlayer starts at full volume.
        player?.volume = if (isMuted) 0f else 1f
        btnMute.text = if (isMuted) "Unmute" else "Mute"
    }

    private fun setLocked(locked: Boolean) {
        unlockJob?.cancel()
        // While locked the controller is off, the top bar hidden and the overlay catches taps.
        playerView.useController = !locked
        topBar.visibility = if (locked) View.GONE else View.VISIBLE
        lockOverlay.visibility = if (locked) View.VISIBLE else View.GONE
        // The unlock button hides on both lock and unlock; an overlay tap shows it again.
        btnUnlock.visibility = View.GONE
        if (locked) hideSidePanel()
    }

    private fun startDownload() {
        val token = prefs.getString("user_token", "") ?: ""
        // Downloading needs a token and a playing remote stream; otherwise a toast names which is
        // missing.
        val problem = if (token.isEmpty()) AppErrors.LOGIN_REQUIRED else if (currentStreamUrl.isEmpty()) AppErrors.STREAM_NOT_READY else null
        if (problem != null) {
            Toast.makeText(this, problem, Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled before the request; consumeCreditAndDownload receives the button along with the
        // stream URL.
        btnDownload.isEnabled = false
        val email = prefs.getString("user_email", "") ?: ""
        lifecycleScope.launch { consumeCreditAndDownload(token, email, btnDownload, prefs, currentStreamUrl) }
    }

    /**
     * Series episodes are keyed "<movieId>_<episode>", e.g. "123_4", which the detail screen reads
     * for progress and the last episode.
     */
    private fun historyKey() = if (isSeries) "${movieId}_$currentEpisode" else movieId

    /** Writes the current position to watch history; runs outside the activity's scope so leaving does not cancel it. */
    private fun savePosition() {
        // Nothing is saved without a player or a movie id.
        val p = player ?: return
        if (movieId.isEmpty()) return
        savedPlaybackPosition = p.currentPosition
        // The series title "<title> - Ep N" is the form onCreate strips when opened from history;
        // duration is clamped at 0 because ExoPlayer reports an unknown duration as a negative
        // value.
        val entity = HistoryEntity(
            movieId = historyKey(),
            title = if (isSeries) "$movieTitle - Ep $currentEpisode" else movieTitle,
            coverUrl = movieCover,
            isSeries = isSeries,
            progress = p.currentPosition,
            duration = p.duration.coerceAtLeast(0L),
            timestamp = System.currentTimeMillis()
        )
        val db = AppDatabase.getDatabase(this)
        CoroutineScope(Dispatchers.IO).launch { db.appDao().insertHistory(entity) }
    }

    private fun releasePlayer() {
        // Also detaches the view so it holds no released player.
        player?.release()
        player = null
        playerView.player = null
    }

    override fun onPause() {
        super.onPause()
        // The position is saved while the player still exists and before it pauses.
        savePosition()
        player?.pause()
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy; onPause has already saved the position.
        releasePlayer()
        super.onDestroy()
    }
}
