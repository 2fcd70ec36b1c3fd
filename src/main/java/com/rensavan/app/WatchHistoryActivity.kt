/*
 * Shows two grids: the user's locally stored watch history, reduced to one card per movie or
 * series, and a list of recommendations fetched from the server. onCreate connects both
 * RecyclerViews to MovieAdapter instances and calls loadData. loadData starts two independent
 * coroutines on the activity's scope: one reads the database on the IO dispatcher, the other makes
 * an OkHttp request, and each hands its list to its adapter on the main thread. The delete and
 * clear-all dialogs change the database and then call loadData again, so both grids refresh after
 * each change. Tapping a history card starts playback at its saved episode, while tapping a
 * recommendation opens its detail screen.
 */
package com.rensavan.app

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.rensavan.app.db.AppDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

class WatchHistoryActivity : AppCompatActivity() {

    private lateinit var rvHistory: RecyclerView
    private lateinit var rvRecs: RecyclerView
    private lateinit var progHistory: ProgressBar
    private lateinit var progRecs: ProgressBar

    private lateinit var historyAdapter: MovieAdapter
    private lateinit var recsAdapter: MovieAdapter
    private val client = NetworkModule.client
    /**
     * Main is the default dispatcher, so coroutines launched without naming one may touch views
     * directly. The SupervisorJob keeps a failure in one child coroutine from cancelling its
     * siblings, and onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watch_history)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        rvHistory = findViewById(R.id.rv_history)
        rvRecs = findViewById(R.id.rv_recommendations)
        progHistory = findViewById(R.id.progress_history)
        progRecs = findViewById(R.id.progress_recs)

        rvHistory.addItemDecoration(GridSpacingDecoration(3, 24))
        rvRecs.addItemDecoration(GridSpacingDecoration(3, 24))

        // History cards go straight to the player with their saved episode, while recommendation
        // cards open the detail screen; a long press on a history card asks to remove it.
        historyAdapter = MovieAdapter(mutableListOf(), isGridMode = true, onItemClick = { movie -> playMovie(movie) })
        historyAdapter.onItemLongClick = { movie -> showDeleteDialog(movie); true }
        recsAdapter = MovieAdapter(mutableListOf(), isGridMode = true, onItemClick = { movie -> openMovie(movie) })

        rvHistory.adapter = historyAdapter
        rvRecs.adapter = recsAdapter

        // Both grids start empty with their progress bars visible until loadData fills them.
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_watch_history, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the clear-all item is handled here; other items, including home, fall through to
        // the superclass.
        if (item.itemId == R.id.action_clear_all) {
            clearAllHistory()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Builds a custom dialog from dialog_delete_confirm. The transparent window background lets
     * the layout's own background show, and the width fills the screen. The dialog closes before
     * the deletion starts, so the deletion never waits on the UI.
     */
    private fun showDeleteDialog(movie: Movie) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvTitle = view.findViewById<TextView>(R.id.tv_delete_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_delete_message)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm_delete)
        val btnCancel = view.findViewById<View>(R.id.btn_cancel_delete)

        tvTitle.text = "Remove from History"
        tvMessage.text = "Remove '${movie.title}' from your watch history?"
        btnConfirm.text = "Remove"

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            scope.launch(Dispatchers.IO) {
                // getDatabase is called from the IO dispatcher, keeping disk work off the main
                // thread.
                val dao = AppDatabase.getDatabase(this@WatchHistoryActivity).appDao()
                // A series card stands for its episode rows ("seriesId_episode"), so all of them go.
                dao.getWatchHistory().firstOrNull().orEmpty()
                    .filter { it.movieId == movie.id || (it.isSeries && it.movieId.substringBeforeLast("_") == movie.id) }
                    .forEach { dao.deleteHistory(it.movieId) }
                // loadData only launches new coroutines on scope and does its view updates on Main
                // inside them, so calling it from this IO coroutine refreshes both grids without
                // touching views from a background thread.
                loadData()
            }
        }
        dialog.show()
    }

    /**
     * Reuses the same confirmation layout as showDeleteDialog with different texts. Confirming
     * removes every history row in one DAO call, then reloads the grids.
     */
    private fun clearAllHistory() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = layoutInflater.inflate(R.layout.dialog_delete_confirm, null)
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val tvTitle = view.findViewById<TextView>(R.id.tv_delete_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_delete_message)
        val btnConfirm = view.findViewById<Button>(R.id.btn_confirm_delete)
        val btnCancel = view.findViewById<View>(R.id.btn_cancel_delete)

        tvTitle.text = "Clear Watch History"
        tvMessage.text = "Are you sure you want to clear your entire watch history? This cannot be undone."
        btnConfirm.text = "Clear All"

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            scope.launch(Dispatchers.IO) {
                val dao = AppDatabase.getDatabase(this@WatchHistoryActivity).appDao()
                dao.clearAllHistory()
                loadData()
            }
        }
        dialog.show()
    }

    private fun loadData() {
        // Local history: keep only the latest entry per movie or series
        scope.launch(Dispatchers.IO) {
            val dao = AppDatabase.getDatabase(this@WatchHistoryActivity).appDao()
            // firstOrNull takes a single snapshot of the Flow, so the list does not update by
            // itself afterwards; this is why both delete paths call loadData again. A null
            // snapshot is treated as no history.
            val entities = dao.getWatchHistory().firstOrNull() ?: emptyList()

            // Series rows are keyed by the part of movieId before the last "_" (series ids such as
            // "ug_304" hold one themselves), so every episode of one series collapses into one
            // entry; the entry with the greatest timestamp wins, and the result is newest first. maxByOrNull cannot return null here because groupBy
            // never yields an empty group.
            val uniqueHistory = entities.groupBy { entity ->
                if (entity.isSeries) entity.movieId.substringBeforeLast("_") else entity.movieId
            }.map { (_, list) ->
                list.maxByOrNull { it.timestamp }!!
            }.sortedByDescending { it.timestamp }

            // For example, a series row with movieId "abc_7" and title "Abc - Ep 7" becomes a card
            // with id "abc", title "Abc" and episode 7. A movie row keeps its id and title and
            // gets episode 1.
            val movies = uniqueHistory.map { entity ->
                val id = if (entity.isSeries) entity.movieId.substringBeforeLast("_") else entity.movieId
                // The episode number is the text after the last "_" in movieId, falling back to 1
                // when it is missing or not an integer, e.g. "abc_7" gives 7 and "abc" gives 1.
                val episode = if (entity.isSeries) (entity.movieId.substringAfterLast("_").toIntOrNull() ?: 1) else 1
                val title = if (entity.isSeries) {
                    // If the title has no " - Ep " marker, substringBefore returns the whole title
                    // unchanged.
                    entity.title.substringBefore(" - Ep ")
                } else {
                    entity.title
                }
                Movie(
                    id = id,
                    title = title,
                    coverUrl = entity.coverUrl,
                    isSeries = entity.isSeries,
                    watchProgress = entity.progress,
                    watchDuration = entity.duration,
                    episode = episode
                )
            }

            withContext(Dispatchers.Main) {
                historyAdapter.updateMovies(movies)
                // The history progress bar is hidden after the first load and nothing here shows
                // it again, so later reloads replace the cards silently.
                progHistory.visibility = View.GONE
            }
        }

        // Recommendations (server fetch)
        scope.launch {
            try {
                // Requests only the first page of the filter action sorted by "Hottest", so the
                // recommendations are a single page.
                val url = "${SecurityUtils.baseUrl}/mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest&page=1"
                val result = withContext(Dispatchers.IO) {
                    val req = Request.Builder().url(url).build()
                    // use closes the response after the body is read. A missing body becomes "{}",
                    // which parses but has no "data" and so yields an empty list.
                    client.newCall(req).execute().use { it.body?.string() ?: "{}" }
                }
                val json = JSONObject(result)
                // The array is looked up as data.list first, then data.items, and otherwise falls
                // back to an empty array, so either response shape is accepted.
                val arr = json.optJSONObject("data")?.optJSONArray("list")
                    ?: json.optJSONObject("data")?.optJSONArray("items")
                    ?: JSONArray()

                val movies = extractMovies(arr)
                withContext(Dispatchers.Main) {
                    recsAdapter.updateMovies(movies)
                }
            } catch (e: Exception) {
                // Any failure, such as a network error or a body that is not JSON, is only logged,
                // and the recommendations grid keeps whatever it showed before.
                e.printStackTrace()
            } finally {
                // Runs on success and on failure alike, so the spinner never stays visible once
                // the request has ended.
                withContext(Dispatchers.Main) {
                    progRecs.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Converts each JSON object in the array to a Movie, tolerating several alternative key names.
     * Entries that are not objects are skipped, so the result can be shorter than the array.
     */
    private fun extractMovies(arr: JSONArray): List<Movie> {
        val movies = mutableListOf<Movie>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // subjectId is preferred, then id, and the result is an empty string if neither key is
            // present.
            val id = obj.optString("subjectId", obj.optString("id", ""))
            val title = obj.optString("title", "")
            val desc = obj.optString("introduction", obj.optString("description", ""))
            val genre = obj.optString("genre", "")

            // "cover" may be an object holding a "url" field or a plain string; any other type, or
            // a blank string, counts as no cover.
            var cover = when (val coverObj = obj.opt("cover")) {
                is JSONObject -> coverObj.optString("url", "")
                is String -> if (coverObj.isNotBlank()) coverObj else ""
                else -> ""
            }
            // When "cover" gives nothing, the keys coverVerticalUrl, coverHorizontalUrl and
            // coverUrl are tried in that order until one is non-blank.
            if (cover.isBlank()) {
                cover = obj.optString("coverVerticalUrl", "")
                if (cover.isBlank()) {
                    cover = obj.optString("coverHorizontalUrl", "")
                    if (cover.isBlank()) {
                        cover = obj.optString("coverUrl", "")
                    }
                }
            }
            // Relative paths are resolved against the server base, e.g. "img/a.jpg" becomes
            // baseUrl + "/img/a.jpg". Values starting with "http", which includes "https", are
            // kept as they are.
            if (cover.isNotBlank() && !cover.startsWith("http")) {
                cover = "${SecurityUtils.baseUrl}/$cover"
            }

            // Each flag is true only when its key holds exactly 1; a missing key defaults to 0 and
            // so to false.
            val isPremium = obj.optInt("is_premium", 0) == 1
            val isFree = obj.optInt("is_free", 0) == 1
            // An item counts as a series if any one of three keys marks it: subjectType equal to
            // 2, or isSeries or is_series equal to 1.
            val isSeries = obj.optInt("subjectType", 0) == 2 ||
                obj.optInt("isSeries", 0) == 1 ||
                obj.optInt("is_series", 0) == 1

            movies.add(Movie(id, title, cover, description = desc, isPremium = isPremium, isFree = isFree, genre = genre, isSeries = isSeries))
        }
        return movies
    }

    /**
     * Passes the card's fields to the detail screen as separate extras under these keys rather
     * than passing the Movie object itself.
     */
    private fun openMovie(movie: Movie) {
        val intent = Intent(this, MovieDetailActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_title", movie.title)
            putExtra("movie_cover", movie.coverUrl)
            putExtra("movie_desc", movie.description)
            putExtra("movie_premium", movie.isPremium)
            putExtra("movie_series", movie.isSeries)
        }
        startActivity(intent)
    }

    private fun playMovie(movie: Movie) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_title", movie.title)
            putExtra("is_series", movie.isSeries)
            putExtra("movie_cover", movie.coverUrl)
            // For history cards this is the episode parsed in loadData, and 1 for movies or for
            // ids without a numeric suffix.
            putExtra("episode", movie.episode)
        }
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops any load still running, so no coroutine resumes to update
        // adapters or views after the activity is destroyed.
        scope.cancel()
    }
}
