/*
 * Fills the detail screen from its intent extras, then starts separate coroutines for list status,
 * qualities, episodes, cast, trailer, related titles and watch history, each writing into the
 * public fields that playback and downloads read later. Playing and downloading both check the
 * premium lock first; playing builds PlayerActivity extras from the tapped or last-watched
 * episode. Downloads go through a bottom sheet, qualities for a film or season-grouped episode
 * checkboxes for a series, after which startDownload asks the backend for a stream URL and queues
 * it with DownloadManagerApp. The trailer player is paused, resumed and released with the
 * activity's lifecycle.
 */
package com.rensavan.app

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.rensavan.app.db.AppDatabase
import com.rensavan.app.db.HistoryEntity
import com.rensavan.app.download.DownloadManagerApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * Detail screen of a film or series, opened with the movie_* extras of a catalogue card. The work
 * is done by the extension files next to it (cast, trailer, qualities, episodes, My List, related
 * titles, downloads, feedback); this class holds their state and wires the views to them.
 */
class MovieDetailActivity : AppCompatActivity() {

    /**
     * The shared client from NetworkModule; the fetchStreamBody extension reaches it through this
     * field.
     */
    val client: OkHttpClient = NetworkModule.client
    /**
     * Set from the movie_series extra; chooses between the quality sheet and the episode sheet and
     * whether download names get an episode suffix.
     */
    var isSeries = false
    /**
     * Read by onDownloadClicked: while false, the download sheet waits behind a progress dialog
     * instead of opening at once.
     */
    var qualitiesLoaded = false
    /**
     * Resolutions offered by the film download sheet; an empty list there becomes a single 0
     * entry.
     */
    val availableQualities = mutableListOf<Int>()
    /**
     * Episode JSON objects fetched for this title; playTitle picks a default episode from it and
     * the series sheet groups it by season.
     */
    val allFetchedEpisodes = mutableListOf<JSONObject>()
    /**
     * Latest rows from the watch history flow; keys of the form movieId_episode give episode
     * progress and the last episode watched.
     */
    var watchHistory: List<HistoryEntity> = emptyList()

    private lateinit var prefs: SharedPreferences
    private var movieId = ""
    private var movieTitle = ""
    private var coverUrl = ""
    private var vjName = ""
    private var isPremium = false
    private var trailerPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)
        prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
        // Missing extras become empty strings or false, so the rest of onCreate never handles
        // null.
        movieId = intent.getStringExtra("movie_id") ?: ""
        movieTitle = intent.getStringExtra("movie_title") ?: ""
        coverUrl = intent.getStringExtra("movie_cover") ?: ""
        vjName = intent.getStringExtra("movie_vj") ?: ""
        isPremium = intent.getBooleanExtra("movie_premium", false)
        isSeries = intent.getBooleanExtra("movie_series", false)
        val genre = intent.getStringExtra("movie_genre") ?: ""
        val year = intent.getStringExtra("movie_year") ?: ""
        val rating = intent.getStringExtra("movie_rating") ?: ""

        findViewById<ImageView>(R.id.detail_poster).loadThumbnail(movieId, coverUrl)
        findViewById<TextView>(R.id.detail_title).text = movieTitle
        showText(R.id.detail_date, year)
        // Same rule as the cards: an empty or zero rating is not shown.
        val hasRating = rating.isNotBlank() && rating != "0" && rating != "0.0"
        // For example "7.5" shows "★ 7.5", while "0.0" hides both the badge and the out-of-ten
        // label.
        showText(R.id.detail_rating_badge, if (hasRating) "★ $rating" else "")
        findViewById<View>(R.id.txt_out_of_ten).visibility = if (hasRating) View.VISIBLE else View.GONE
        // Blank parts are dropped before joining: an empty vjName gives just "Series" or "Movie",
        // otherwise "<vjName> · Series".
        showText(R.id.detail_meta, listOf(vjName, if (isSeries) "Series" else "Movie").filter { it.isNotBlank() }.joinToString(" · "))
        // Only the first two genres get a pill: "Action, Drama, Comedy" shows Action and Drama,
        // and a missing second genre hides its pill through showText.
        val genres = genre.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        showText(R.id.pill_genre1, genres.getOrNull(0) ?: "")
        showText(R.id.pill_genre2, genres.getOrNull(1) ?: "")
        // A blank or missing description falls back to a fixed sentence.
        findViewById<TextView>(R.id.detail_desc).text =
            (intent.getStringExtra("movie_desc") ?: "").ifBlank { "No description available." }

        val castAdapter = CastAdapter(emptyList())
        val rvCast = findViewById<RecyclerView>(R.id.rv_cast)
        rvCast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvCast.adapter = castAdapter
        // Tapping a related title opens another detail screen on top of this one.
        val relatedAdapter = MovieAdapter(onItemClick = { openDetail(it) })
        val rvRelated = findViewById<RecyclerView>(R.id.rv_related)
        rvRelated.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvRelated.adapter = relatedAdapter
        // This row has no adapter yet, which is why the history collector below redraws it through
        // a null-safe call.
        val rvEpisodes = findViewById<RecyclerView>(R.id.rv_episodes)
        rvEpisodes.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        val btnList = findViewById<View>(R.id.btn_list)
        // Read once here; an empty token means a guest for the list button.
        val token = prefs.getString("user_token", "") ?: ""
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_watch_now).setOnClickListener { playTitle(null) }
        findViewById<View>(R.id.detail_floating_play).setOnClickListener { playTitle(null) }
        findViewById<View>(R.id.btn_download).setOnClickListener { onDownloadClicked() }
        findViewById<View>(R.id.btn_report_problem).setOnClickListener { showFeedbackDialog() }
        btnList.setOnClickListener {
            // A guest's list lives on the device only.
            if (token.isEmpty()) {
                // The local toggle returns whether the title is now in the list, and the button is
                // redrawn from that.
                val inList = LocalMyListManager.toggleList(this, movieId, movieTitle, coverUrl, isSeries, vjName)
                lifecycleScope.launch { updateToggleButton(btnList, inList) }
            } else {
                // Signed-in users toggle through the backend with the same title details and the
                // token.
                lifecycleScope.launch { toggleListRequest(movieId, movieTitle, coverUrl, isSeries, vjName, token, this@MovieDetailActivity, btnList) }
            }
        }

        // A guest's button state is known at once from local storage; a signed-in user's comes
        // from checkListStatus.
        if (token.isEmpty()) updateListButton(btnList, LocalMyListManager.isInList(this, movieId))
        lifecycleScope.launch { if (token.isNotEmpty()) checkListStatus(token, movieId, btnList) }
        // Each loader runs in its own coroutine on the activity's scope, so they proceed
        // independently and stop when the activity is destroyed.
        lifecycleScope.launch { loadQualities(movieId) }
        lifecycleScope.launch {
            loadEpisodesAndQuality(movieId, findViewById(R.id.ll_episode_content), rvEpisodes, findViewById(R.id.btn_load_more_episodes))
        }
        lifecycleScope.launch { loadCastDetails(movieId, this@MovieDetailActivity, castAdapter, findViewById(R.id.detail_cast_title), rvCast) }
        lifecycleScope.launch { loadTrailerDetails(movieId) }
        lifecycleScope.launch { loadRelatedMovies(vjName, findViewById(R.id.detail_related_title), genre, movieId, relatedAdapter, rvRelated) }
        lifecycleScope.launch {
            // The history flow keeps emitting while the screen lives; each emission goes to
            // updateWatchHistory and then the episode cards are redrawn so their progress bars
            // follow playback done elsewhere.
            AppDatabase.getDatabase(this@MovieDetailActivity).appDao().getWatchHistory().collect {
                updateWatchHistory(it)
                rvEpisodes.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Hides the view when the text is blank, so empty optional fields take no space.
     */
    private fun showText(id: Int, text: String) {
        findViewById<TextView>(id).apply { this.text = text; visibility = if (text.isBlank()) View.GONE else View.VISIBLE }
    }

    /** A premium title stays locked unless the account's plan is active. */
    private fun isLocked() = isPremium && prefs.getString("subscription_status", "inactive") != "active"

    /**
     * Offers a cancel, or an upgrade that opens SubscriptionActivity with the saved token.
     */
    private fun showPremiumLocked() {
        val v = layoutInflater.inflate(R.layout.dialog_premium_locked, null)
        val dialog = AlertDialog.Builder(this).setView(v).create()
        v.findViewById<View>(R.id.btn_premium_cancel).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.btn_premium_upgrade).setOnClickListener {
            dialog.dismiss()
            startActivity(Intent(this, SubscriptionActivity::class.java).putExtra("user_token", prefs.getString("user_token", "")))
        }
        dialog.show()
    }

    /** Plays [ep] if given; otherwise a series goes on with the episode watched last (or its first one). */
    private fun playTitle(ep: JSONObject?) {
        // A locked premium title shows the upgrade dialog instead of playing.
        if (isLocked()) return showPremiumLocked()
        // The most recent history row among this title's episodes: with rows movieId_2 at time 200
        // and movieId_4 at time 100, last is episode 2.
        val last = watchHistory.filter { it.movieId.startsWith("${movieId}_") }.maxByOrNull { it.timestamp }
        // Order of precedence: the tapped card, then the last watched episode, then the first
        // fetched episode, then 1.
        val episode = ep?.optInt("episode") ?: last?.movieId?.substringAfterLast("_")?.toIntOrNull()
            ?: allFetchedEpisodes.firstOrNull()?.optInt("episode") ?: 1
        // The title comes from the tapped card or the fetched episode with that number; it is null
        // when neither exists.
        val epTitle = (ep ?: allFetchedEpisodes.firstOrNull { it.optInt("episode") == episode })?.optString("title")
        startActivity(Intent(this, PlayerActivity::class.java).apply {
            putExtra("movie_id", movieId)
            putExtra("movie_title", movieTitle)
            putExtra("is_series", isSeries)
            putExtra("movie_cover", coverUrl)
            putExtra("episode", episode)
            // The season comes from "se", else "season", else 1; without a tapped card it is
            // always 1.
            putExtra("season", ep?.optInt("se", ep.optInt("season", 1)) ?: 1)
            // A JSON null can come through as the text "null", so it is treated like a blank
            // title.
            putExtra("episode_name", if (epTitle.isNullOrBlank() || epTitle == "null") "Episode $episode" else epTitle)
            putExtra("is_ugandan", movieId.startsWith("ug_"))
        })
    }

    /**
     * Passes the catalogue fields as the same movie_* extras that onCreate reads.
     */
    private fun openDetail(movie: Movie) {
        startActivity(Intent(this, MovieDetailActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_title", movie.title)
            putExtra("movie_cover", movie.coverUrl)
            putExtra("movie_desc", movie.description)
            putExtra("movie_year", movie.year)
            putExtra("movie_rating", movie.rating)
            putExtra("movie_vj", movie.vjName)
            putExtra("movie_genre", movie.genre)
            putExtra("movie_premium", movie.isPremium)
            putExtra("movie_series", movie.isSeries)
        })
    }

    /** Catalogue items as the home feed reads them; adult titles only when allowed. */
    fun parseMovieList(arr: JSONArray): List<Movie> {
        // Titles whose genre mentions Adult or Erotic, in any letter case, are dropped unless this
        // preference allows them.
        val allowAdult = prefs.getBoolean("pref_allow_adult", false)
        // The cover is the first non-blank of cover.url (or a plain cover string),
        // coverVerticalUrl, coverHorizontalUrl and coverUrl; a relative path is joined to the base
        // URL, so "img/a.jpg" and "/img/a.jpg" both become baseUrl/img/a.jpg.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { o ->
            allowAdult || !(o.optString("genre").contains("Adult", true) || o.optString("genre").contains("Erotic", true))
        }.map { o ->
            val cover = listOf((o.opt("cover") as? JSONObject)?.optString("url") ?: o.optString("cover"),
                o.optString("coverVerticalUrl"), o.optString("coverHorizontalUrl"), o.optString("coverUrl"))
                .firstOrNull { it.isNotBlank() }.orEmpty()
                .let { if (it.isEmpty() || it.startsWith("http")) it else "${SecurityUtils.baseUrl}/${it.removePrefix("/")}" }
            // A release date such as "2021-05-03" gives the year 2021; shorter values fall back to
            // the year field.
            val releaseDate = o.optString("releaseDate")
            // Id, description and rating try a second key when the first is absent; a title is a
            // series when subjectType is 2 or either series flag is 1.
            Movie(
                id = o.optString("subjectId", o.optString("id")),
                title = o.optString("title"),
                coverUrl = cover,
                description = o.optString("introduction", o.optString("description")),
                year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else o.optString("year"),
                rating = o.optString("imdbRatingValue", o.optString("score")),
                isPremium = o.optInt("is_premium") == 1,
                vjName = o.optString("vjname"),
                genre = o.optString("genre"),
                isSeries = o.optInt("subjectType") == 2 || o.optInt("isSeries") == 1 || o.optInt("is_series") == 1
            )
        }
    }

    /** Episode cards of the detail screen; reaching the last card calls [onExpand] once. */
    fun createEpisodesAdapter(eps: List<JSONObject>, onExpand: (() -> Unit)?): RecyclerView.Adapter<*> =
        object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Kept in the adapter so it can be cleared after the first call; rebinding the last
            // card then triggers nothing more.
            var expand = onExpand
            override fun getItemCount() = eps.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_episode_card, parent, false)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val ep = eps[position]
                // optInt gives 0 when the episode number is missing.
                val n = ep.optInt("episode")
                val t = ep.optString("title")
                // Numbers are zero-padded to two digits: 3 shows as E03, 12 as E12.
                holder.itemView.findViewById<TextView>(R.id.tv_episode_num).text = "E${"%02d".format(n)}"
                holder.itemView.findViewById<TextView>(R.id.tv_title).text = if (t.isBlank() || t == "null") "Episode $n" else t
                // Episode history rows use the key movieId_episode, the same key the player
                // writes.
                val h = watchHistory.find { it.movieId == "${movieId}_$n" }
                holder.itemView.findViewById<ProgressBar>(R.id.episode_progress).apply {
                    // The bar shows only with a known duration, which also keeps the division from
                    // dividing by zero; 30000 of 120000 ms gives 25.
                    visibility = if (h != null && h.duration > 0) View.VISIBLE else View.GONE
                    if (h != null && h.duration > 0) progress = (h.progress * 100 / h.duration).toInt()
                }
                // Tapping a card plays that exact episode and its season.
                holder.itemView.setOnClickListener { playTitle(ep) }
                // The callback is posted so it runs after this bind rather than during it.
                if (position == eps.size - 1) expand?.let { cb -> expand = null; holder.itemView.post { cb() } }
            }
        }

    /**
     * The film sheet needs qualities; if they have not arrived, a non-cancelable dialog stays up
     * while waitForQualitiesAndShow waits for them.
     */
    private fun onDownloadClicked() {
        if (isLocked()) return showPremiumLocked()
        if (qualitiesLoaded) return showDownloadDialog(movieId, movieTitle, isSeries)
        val pd = AlertDialog.Builder(this).setMessage("Loading qualities...").setCancelable(false).show()
        lifecycleScope.launch { waitForQualitiesAndShow(pd, movieId, movieTitle) }
    }

    /**
     * An indefinite snackbar stays until the code given it dismisses or replaces it.
     */
    private fun loadingSnackbar(text: String) =
        Snackbar.make(findViewById(android.R.id.content), text, Snackbar.LENGTH_INDEFINITE).also { it.show() }

    /** Quality choice for a film, episode choice for a series; both spend download credits first. */
    fun showDownloadDialog(movieId: String, title: String, isSeries: Boolean) {
        // A dialog cannot be shown on a finishing or destroyed activity, so the call is dropped
        // then.
        if (isDestroyed || isFinishing) return
        val token = prefs.getString("user_token", "") ?: ""
        val email = prefs.getString("user_email", "") ?: ""
        val dialog = BottomSheetDialog(this)
        if (!isSeries) {
            val v = layoutInflater.inflate(R.layout.dialog_download_quality_mb, null)
            // With no known qualities the sheet still offers one entry, 0, which leaves the choice
            // to the backend.
            val qualities = availableQualities.toList().ifEmpty { listOf(0) }
            // A mutable box shared with the adapter; its element is the index of the chosen
            // quality and starts at 0, the first row.
            val selected = Ref.IntRef()
            v.findViewById<RecyclerView>(R.id.rv_quality_options).apply {
                layoutManager = LinearLayoutManager(this@MovieDetailActivity)
                adapter = MovieDetailActivityDownloadAdapter(this@MovieDetailActivity, qualities, title, movieId, selected)
            }
            v.findViewById<View>(R.id.btn_start_download).setOnClickListener {
                dialog.dismiss()
                val snackbar = loadingSnackbar("Checking download credits...")
                // Credits are checked and spent in handleMovieDownloadRequest, with the quality
                // read at tap time.
                lifecycleScope.launch {
                    handleMovieDownloadRequest(token, email, prefs, this@MovieDetailActivity, snackbar, movieId, title, qualities[selected.element])
                }
            }
            dialog.setContentView(v)
        } else {
            val v = layoutInflater.inflate(R.layout.dialog_download_episodes_mb, null)
            // Season comes from "se", else "season", else 1, the same rule playTitle uses.
            fun seasonOf(ep: JSONObject) = ep.optInt("se", ep.optInt("season", 1))
            // Sorted distinct season numbers for the picker; with no episodes it is empty and the
            // sheet opens on season 1.
            val seasons = allFetchedEpisodes.map { seasonOf(it) }.distinct().sorted()
            // The episodes shown now; the adapter reads them through this box, so showSeason can
            // swap them without a new adapter.
            val displayed = Ref.ObjectRef<List<JSONObject>>()
            // Selected episodes across all seasons, keyed by season * 100000 + episode: season 2,
            // episode 7 is 200007. Switching seasons keeps earlier picks.
            val selected = mutableSetOf<Long>()
            // True when every episode of the shown season is selected; shared with the adapter and
            // the select-all icon.
            val allSelected = Ref.BooleanRef()
            val ivSelectAll = v.findViewById<ImageView>(R.id.iv_select_all)
            val adapter = EpisodeDownloadAdapter(this, displayed, selected, allSelected, ivSelectAll)
            val tvSeason = v.findViewById<TextView>(R.id.tv_season_selector)
            fun showSeason(season: Int) {
                displayed.element = allFetchedEpisodes.filter { seasonOf(it) == season }
                // An empty season never counts as all selected.
                val keys = displayed.element.map { seasonOf(it) * 100000L + it.optInt("episode") }
                allSelected.element = keys.isNotEmpty() && selected.containsAll(keys)
                ivSelectAll.setImageResource(if (allSelected.element) R.drawable.ic_radio_selected_mb else R.drawable.ic_radio_unselected_mb)
                tvSeason.text = "Season ${"%02d".format(season)} ▼"
                adapter.notifyDataSetChanged()
            }
            // The sheet opens on the lowest season.
            showSeason(seasons.firstOrNull() ?: 1)
            tvSeason.setOnClickListener {
                PopupMenu(this, tvSeason).apply {
                    // Each menu item's id is its season number, so the click handler passes itemId
                    // straight to showSeason.
                    seasons.forEachIndexed { i, s -> menu.add(0, s, i, "Season ${"%02d".format(s)}") }
                    setOnMenuItemClickListener { showSeason(it.itemId); true }
                    show()
                }
            }
            v.findViewById<RecyclerView>(R.id.rv_episodes_selection).apply {
                layoutManager = LinearLayoutManager(this@MovieDetailActivity)
                this.adapter = adapter
            }
            ivSelectAll.setOnClickListener {
                // Select-all acts on the shown season only: it removes all its keys when all are
                // selected, otherwise adds them, then redraws that season.
                val keys = displayed.element.map { seasonOf(it) * 100000L + it.optInt("episode") }
                if (allSelected.element) selected.removeAll(keys.toSet()) else selected.addAll(keys)
                showSeason(displayed.element.firstOrNull()?.let { seasonOf(it) } ?: 1)
            }
            v.findViewById<View>(R.id.btn_start_download_batch).setOnClickListener {
                // An empty selection leaves the sheet open with a hint.
                if (selected.isEmpty()) {
                    Toast.makeText(this, "Select at least one episode", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                val pd = loadingSnackbar("Checking download credits...")
                lifecycleScope.launch {
                    // A copy of the selection is passed, so later changes to the set do not reach
                    // downloadSeries; the first known quality is used, or 0.
                    downloadSeries(selected.toSet(), token, email, prefs, pd, movieId, title, availableQualities.firstOrNull() ?: 0)
                }
            }
            dialog.setContentView(v)
        }
        dialog.show()
    }

    /**
     * Asks the backend for the file of one title or episode and hands it to the download engine.
     * showPopup shows the started popup; showLoading shows a snackbar while asking.
     */
    fun startDownload(
        movieId: String, title: String, episode: Int, episodeTitle: String, quality: Int,
        showPopup: Boolean = true, showLoading: Boolean = true, season: Int = 1
    ): Job = lifecycleScope.launch {
        // loading is null when showLoading is false, and is handed as is to whichever result
        // helper runs.
        val loading = if (showLoading) loadingSnackbar("Preparing download...") else null
        try {
            val token = prefs.getString("user_token", "") ?: ""
            // The extension switches to the IO dispatcher for the request; season and episode are
            // sent even for a film.
            val body = fetchStreamBody("${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=stream&subjectId=$movieId&se=$season&ep=$episode&resolution=$quality&token=$token")
            // A missing data object or streamUrl yields an empty string, which counts as
            // unavailable.
            val url = JSONObject(body).optJSONObject("data")?.optString("streamUrl").orEmpty()
            if (url.isEmpty()) return@launch showUnavailableMessage(loading)
            // Same file naming as the player's download button.
            val safeTitle = title.replace(Regex("[^a-zA-Z0-9.\\-]"), "_") + if (isSeries) "_E$episode" else ""
            // A series episode is queued under its own "<title> - <episodeTitle>" name together
            // with the series id and title.
            DownloadManagerApp.enqueueDownload(
                context = this@MovieDetailActivity,
                movieId = movieId,
                title = if (isSeries) "$title - $episodeTitle" else title,
                coverUrl = coverUrl,
                isSeries = isSeries,
                seriesId = movieId,
                seriesTitle = title,
                episodeName = if (isSeries) "Episode $episode" else "",
                episodeNumber = if (isSeries) episode else 1,
                url = url,
                filePath = "$safeTitle.mp4"
            )
            showDownloadStarted(loading, showPopup)
        } catch (e: Exception) {
            // Failures from the network or from parsing the answer both go to showDownloadFailure
            // with the snackbar.
            showDownloadFailure(loading, e)
        }
    }

    /**
     * count picks singular or plural wording; View downloads returns to MainActivity with OPEN_TAB
     * set to downloads.
     */
    fun showDownloadStartedPopup(count: Int) {
        val v = layoutInflater.inflate(R.layout.dialog_download_started, null)
        val dialog = AlertDialog.Builder(this).setView(v).create()
        v.findViewById<TextView>(R.id.tv_download_started_title).text =
            if (count == 1) "Download started" else "$count downloads started"
        v.findViewById<View>(R.id.btn_close_popup).setOnClickListener { dialog.dismiss() }
        v.findViewById<View>(R.id.btn_view_downloads).setOnClickListener {
            dialog.dismiss()
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward, closing the
            // screens above it, instead of stacking a new one.
            startActivity(Intent(this, MainActivity::class.java).putExtra("OPEN_TAB", "downloads")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        dialog.show()
    }

    fun showOutOfCreditsDialog(token: String, message: String) {
        // Same guard as the download sheet: no dialog on a finishing or destroyed activity.
        if (isDestroyed || isFinishing) return
        AlertDialog.Builder(this)
            .setTitle("Out of download credits")
            .setMessage(message)
            .setPositiveButton("Get more downloads") { _, _ ->
                startActivity(Intent(this, SubscriptionActivity::class.java).putExtra("user_token", token))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showFeedbackDialog() {
        val dialog = BottomSheetDialog(this)
        val v = layoutInflater.inflate(R.layout.dialog_feedback, null)
        dialog.setContentView(v)
        val btnSend = v.findViewById<MaterialButton>(R.id.btn_dialog_send)
        v.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener { dialog.dismiss() }
        btnSend.setOnClickListener {
            val subject = v.findViewById<EditText>(R.id.et_dialog_subject).text.toString().trim()
            val message = v.findViewById<EditText>(R.id.et_dialog_message).text.toString().trim()
            // Both fields must be non-blank after trimming.
            if (subject.isEmpty() || message.isEmpty()) {
                Toast.makeText(this, "Please fill in both fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button is disabled and relabelled before sending so a second tap cannot send
            // again; submitFeedback receives the button and the dialog.
            btnSend.isEnabled = false
            btnSend.text = "Sending..."
            // submitFeedback makes a blocking call, so it runs on the IO dispatcher.
            lifecycleScope.launch(Dispatchers.IO) { submitFeedback(prefs, movieTitle, subject, message, dialog, btnSend) }
        }
        dialog.show()
    }

    /** Muted, looping trailer over the poster; the poster fades once it plays. */
    fun initTrailerPlayer(trailerUrl: String) {
        val playerView = findViewById<PlayerView>(R.id.detail_trailer_player)
        val muteBtn = findViewById<ImageButton>(R.id.btn_trailer_mute)
        val player = ExoPlayer.Builder(this).build()
        // Releasing any earlier player first keeps a second call from leaving two trailers
        // running.
        trailerPlayer?.release()
        trailerPlayer = player
        playerView.useController = false
        playerView.visibility = View.VISIBLE
        playerView.player = player
        // The trailer starts silent and repeats its single item.
        player.volume = 0f
        player.repeatMode = Player.REPEAT_MODE_ONE
        // The listener receives the poster and mute button to update them as playback changes.
        player.addListener(TrailerPlayerListener(playerView, muteBtn, findViewById(R.id.detail_poster)))
        player.setMediaItem(MediaItem.fromUri(trailerUrl))
        player.prepare()
        player.playWhenReady = true
        muteBtn.setOnClickListener {
            // Toggles between silent and full volume, then picks the icon from the new volume.
            player.volume = if (player.volume == 0f) 1f else 0f
            muteBtn.setImageResource(if (player.volume == 0f) R.drawable.ic_volume_off else R.drawable.ic_volume_up)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing here and playing in onResume keeps the trailer from running while the screen is
        // hidden; both do nothing before a trailer exists.
        trailerPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        trailerPlayer?.play()
    }

    override fun onDestroy() {
        trailerPlayer?.release()
        // Cleared so later calls through trailerPlayer?. do nothing.
        trailerPlayer = null
        super.onDestroy()
    }
}
