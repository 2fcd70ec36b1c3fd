/*
 * Shows a search screen that starts on a paged trending list and switches to search results as the
 * user types or submits a query. Six category tabs choose the trending endpoint, and a scroll
 * listener fetches further pages into trendingAdapter while no search is active; non-blank text
 * swaps the RecyclerView over to searchAdapter. A search shows hits from GlobalCatalogManager
 * first and then replaces them with parsed server results. Each result write checks isSearching
 * and currentSearchQuery, so a late answer for an older query is dropped. Recent queries are kept
 * as one pipe-joined string in the pica_prefs preferences and drawn as chips, and all coroutines
 * run on one main-thread scope whose children are cancelled when the view is destroyed.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SearchFragment : Fragment() {

    /**
     * Shared HTTP client from NetworkModule; it is handed on to the batch description fetch.
     */
    val client = NetworkModule.client
    /**
     * Holds the latest search coroutine; every path that starts a search cancels the previous one
     * first, so only the newest query keeps running.
     */
    private var searchJob: Job? = null
    /**
     * Holds the latest trending load; a replacing load, as after a tab change, cancels it, while a
     * next-page load does not.
     */
    private var trendingJob: Job? = null
    /**
     * Uses the Main dispatcher, so work launched here may touch views directly. The SupervisorJob
     * keeps one failed child from cancelling the others, and because onDestroyView cancels only
     * children, the scope stays usable if the view is created again.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // UI Components
    private lateinit var etSearch: EditText
    internal lateinit var layoutRecommendations: View
    internal lateinit var rvSearchResults: RecyclerView
    private lateinit var cgTrending: ChipGroup
    
    private lateinit var layoutRecentSearches: View
    private lateinit var cgRecentSearches: ChipGroup
    private lateinit var btnClearHistory: View
    
    private lateinit var tabsCategories: TabLayout
    /**
     * One-based page of the trending endpoint; it is reset to 1 on a tab change, raised before a
     * next-page load and stepped back when that load fails.
     */
    private var trendingPage = 1
    /**
     * Guards the scroll listener so a second page load cannot start while one is in flight.
     */
    internal var isLoadingTrending = false
    /**
     * Endpoint for the current tab without its page; callers append "&page=N". The starting value
     * is the same as the one for tab 0.
     */
    private var trendingBaseUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest"
    
    internal lateinit var searchSpinner: View
    internal lateinit var searchLoadingContainer: View
    internal lateinit var tvSearchLoading: TextView
    internal lateinit var searchEmptyContainer: View
    
    internal lateinit var searchAdapter: SeeAllAdapter
    internal lateinit var trendingAdapter: SeeAllAdapter
    /**
     * Set by the text watcher whenever the box holds non-blank text; while it is true, no trending
     * page loads on scroll or replaces the list.
     */
    internal var isSearching: Boolean = false
    /**
     * Trimmed text of the box; results are applied only while their query still equals it,
     * ignoring case, so answers to older queries are dropped.
     */
    internal var currentSearchQuery: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etSearch = view.findViewById(R.id.et_search)
        layoutRecommendations = view.findViewById(R.id.layout_recommendations)
        rvSearchResults = view.findViewById(R.id.rv_search_results)
        cgTrending = view.findViewById(R.id.cg_trending)
        layoutRecentSearches = view.findViewById(R.id.layout_recent_searches)
        cgRecentSearches = view.findViewById(R.id.cg_recent_searches)
        btnClearHistory = view.findViewById(R.id.btn_clear_history)
        tabsCategories = view.findViewById(R.id.tabs_categories)
        searchSpinner = view.findViewById(R.id.search_spinner)
        searchLoadingContainer = view.findViewById(R.id.search_loading_container)
        tvSearchLoading = view.findViewById(R.id.tv_search_loading)
        searchEmptyContainer = view.findViewById(R.id.search_empty_container)
        val btnBack = view.findViewById<ImageView>(R.id.btn_back)

        btnBack.setOnClickListener {
            activity?.onBackPressed()
        }

        // Clear Recent Searches history
        btnClearHistory.setOnClickListener {
            clearSearchHistory()
        }

        // Load recent searches history
        loadSearchHistory()

        // Trending genre shortcut chips
        val trendingTags = listOf("Action", "Romance", "Comedy", "Drama", "Horror", "Sci-Fi")
        for (tag in trendingTags) {
            val chip = Chip(requireContext())
            chip.text = tag
            chip.isCheckable = false
            chip.chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#333333"))
            chip.setTextColor(Color.WHITE)
            // Genre chips only fill the box; the text watcher then runs the usual debounced search
            // for that text.
            chip.setOnClickListener {
                etSearch.setText(tag)
                etSearch.setSelection(tag.length)
            }
            cgTrending.addView(chip)
        }

        // Setup Category Tabs Listener
        val categories = listOf("Movie", "Series", "Anime", "Kids", "Ugandan", "Yoruba")
        // Tabs are added before the listener below is attached, so the automatic selection of the
        // first tab loads nothing; the first load happens at the end of onViewCreated.
        for (cat in categories) {
            tabsCategories.addTab(tabsCategories.newTab().setText(cat))
        }

        tabsCategories.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Positions follow the categories list: 0 Movie, 1 Series, 2 Anime, 3 Kids, 4
                // Ugandan, 5 Yoruba. Kids and Ugandan use their own actions instead of the filter
                // action.
                trendingBaseUrl = when (tab?.position ?: 0) {
                    0 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest"
                    1 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=1&sort=Hottest"
                    2 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&genre=Animation"
                    3 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=kids"
                    4 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_catalog"
                    5 -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&genre=Yoruba"
                    else -> "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest"
                }
                // A new tab restarts paging and scrolls to the top; loadTrending then replaces the
                // list rather than appending, because isLoadMore defaults to false.
                trendingPage = 1
                rvSearchResults.scrollToPosition(0)
                loadTrending("$trendingBaseUrl&page=$trendingPage")
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Two adapters share one RecyclerView: trendingAdapter while the box is empty and
        // searchAdapter while searching. Switching back therefore keeps the trending pages already
        // loaded.
        searchAdapter = SeeAllAdapter(mutableListOf()) { movie -> onMovieClicked(movie) }
        trendingAdapter = SeeAllAdapter(mutableListOf()) { movie -> onMovieClicked(movie) }
        
        rvSearchResults.layoutManager = LinearLayoutManager(requireContext())
        rvSearchResults.adapter = trendingAdapter
        
        (rvSearchResults.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        rvSearchResults.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can reach the end, so upward ones are ignored.
                if (dy > 0) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                    if (!isSearching && !isLoadingTrending) {
                        // Loads the next page once the last item is on screen: with 8 rows visible
                        // starting at position 12 of 20 items, 8 + 12 >= 20 fires.
                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                            trendingPage++
                            loadTrending("$trendingBaseUrl&page=$trendingPage", isLoadMore = true)
                        }
                    }
                }
            }
        })

        // Performing background search helper
        fun launchSearchNow(query: String) {
            // Submitted searches skip the typing delay; cancelling searchJob also stops a pending
            // debounced search for the same text.
            searchJob?.cancel()
            searchJob = scope.launch { this@SearchFragment.performSearchNow(query) }
        }

        // Setup Search Action
        val btnSearchAction = view.findViewById<View>(R.id.btn_search_action)
        btnSearchAction.setOnClickListener {
            val query = etSearch.text.toString().trim()
            if (query.isNotEmpty()) {
                // Hides the keyboard before searching; a blank query does nothing at all.
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
                launchSearchNow(query)
            }
        }

        // Submit search on Enter action
        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val query = etSearch.text.toString().trim()
                if (query.isNotEmpty()) {
                    val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
                    launchSearchNow(query)
                }
                // The search action is reported as handled even when the query is blank; other
                // actions are left to default handling.
                true
            } else {
                false
            }
        }

        // Debounced search as the user types
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().trim()

                // Clearing the box brings back the trending view; the trending rows stayed in
                // their adapter, so nothing is reloaded.
                if (query.isEmpty()) {
                    // Reset view to the trending movies
                    isSearching = false
                    currentSearchQuery = ""
                    layoutRecommendations.visibility = View.VISIBLE
                    searchSpinner.visibility = View.GONE
                    searchLoadingContainer.visibility = View.GONE
                    searchEmptyContainer.visibility = View.GONE
                    rvSearchResults.visibility = View.VISIBLE
                    rvSearchResults.adapter = trendingAdapter
                } else {
                    // The loading state and an emptied searchAdapter appear at once, before the
                    // debounced query runs, so rows from an earlier query never sit under the new
                    // text.
                    isSearching = true
                    currentSearchQuery = query
                    layoutRecommendations.visibility = View.GONE
                    searchSpinner.visibility = View.VISIBLE
                    searchLoadingContainer.visibility = View.VISIBLE
                    tvSearchLoading.text = "Searching for \"$query\"..."
                    searchEmptyContainer.visibility = View.GONE
                    searchAdapter.clearMovies()
                    rvSearchResults.adapter = searchAdapter
                }

                // Cancel prior debounced job and queue new background query
                searchJob?.cancel()
                searchJob = scope.launch { delayedSearch(query) }
            }
        })

        loadTrending("$trendingBaseUrl&page=$trendingPage")
    }

    /**
     * Opens MovieDetailActivity with the movie's fields as separate extras under movie_* keys.
     */
    private fun onMovieClicked(movie: Movie) {
        val intent = Intent(requireContext(), MovieDetailActivity::class.java).apply {
            putExtra("movie_id", movie.id)
            putExtra("movie_title", movie.title)
            putExtra("movie_cover", movie.coverUrl)
            putExtra("movie_desc", movie.description)
            putExtra("movie_year", movie.year)
            putExtra("movie_rating", movie.rating)
            putExtra("movie_vj", movie.vjName)
            putExtra("movie_premium", movie.isPremium)
            putExtra("movie_series", movie.isSeries)
        }
        startActivity(intent)
    }

    /**
     * Searches in two stages for one query: local catalog hits first, then the server's answer.
     * Each UI write first checks that the fragment is still added and the query still current.
     * Queries shorter than two characters after trimming clear the results instead; for "a" the
     * list empties and loading hides.
     */
    internal suspend fun search(query: String) {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.length < 2) {
            searchAdapter.clearMovies()
            hideSearchLoading()
            return
        }

        // 1. Search the locally cached catalog first
        val localResults = GlobalCatalogManager.searchLocal(q)
        if (localResults.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                if (isAdded && isSearching && currentSearchQuery.equals(query, ignoreCase = true)) {
                    searchLoadingContainer.visibility = View.GONE
                    searchAdapter.updateMovies(localResults)
                    searchEmptyContainer.visibility = View.GONE
                    rvSearchResults.visibility = View.VISIBLE
                }
            }
        }

        // 2. Fetch search results from the server
        try {
            // The raw query is encoded with Uri.encode, so "Sci-Fi & more" stays one keyword
            // parameter; the lowercased q is used only for the local search and the cache key.
            val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=search&keyword=${Uri.encode(query)}"
            val body = fetchSearchBody(url)

            // An empty body makes JSONObject throw and routes to the catch block; a missing one
            // reads as "{}", no results.
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            // Answers come in several shapes: data.list, then data.items, then data.movies, then
            // the movies of the first entry of data.categories. Anything else gives an empty list
            // and so no results.
            var list = data?.optJSONArray("list")
            if (list == null) {
                list = data?.optJSONArray("items")
            }
            if (list == null) {
                list = data?.optJSONArray("movies")
            }
            if ((list == null || list.length() == 0) && data?.optJSONArray("categories") != null) {
                val categories = data.optJSONArray("categories")
                if (categories.length() > 0) {
                    list = categories.getJSONObject(0).optJSONArray("movies")
                }
            }
            
            if (list == null) {
                list = JSONArray()
            }

            // Adult titles stay hidden unless pref_allow_adult is set; without a context the
            // setting counts as off.
            val sharedPrefs = context?.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            val allowAdult = sharedPrefs?.getBoolean("pref_allow_adult", false) ?: false
            
            val rawResults = mutableListOf<Movie>()
            for (i in 0 until list.length()) {
                val obj = list.getJSONObject(i)
                var title = obj.optString("title", "")
                val genre = obj.optString("genre", "")
                
                // The match ignores case, so a genre such as "adult drama" is caught too.
                val isAdult = genre.contains("Adult", true) || genre.contains("Erotic", true)
                
                // Skip [Hindi] titles
                if (title.contains("[Hindi]", ignoreCase = true)) continue

                // Hide adult genre labels (Adult, Erotic) in search results if adult toggle is OFF
                if (!allowAdult && isAdult) {
                    continue
                }

                val coverObj = obj.optJSONObject("cover")
                // An explicit "url" inside a "cover" object takes priority; otherwise the flat
                // keys are tried in order cover (when a string), coverVerticalUrl, coverUrl.
                var coverUrl = coverObj?.optString("url")?.ifEmpty { obj.optString("coverVerticalUrl", obj.optString("coverUrl", "")) }
                    ?: obj.optString("cover", obj.optString("coverVerticalUrl", obj.optString("coverUrl", "")))

                // Relative paths are joined to the base URL: "img/a.jpg" becomes the base followed
                // by "/img/a.jpg"; values starting with http, including https, are kept.
                if (coverUrl.isNotEmpty() && !coverUrl.startsWith("http")) {
                    coverUrl = "${SecurityUtils.getBaseUrl()}/$coverUrl"
                }

                if (coverUrl.isEmpty()) {
                    title += " [EMPTY URL]"
                }

                // Each field tries its alternative keys left to right, because items from
                // different endpoints name them differently; the fallback applies when a key is
                // absent.
                val year = obj.optString("releaseDate", obj.optString("release_date", obj.optString("year", "")))
                val vjName = obj.optString("vjname", obj.optString("vj", obj.optString("vj_name", obj.optString("_badge", ""))))
                val type = obj.optString("type", "")
                val category = obj.optString("category", "")
                var desc = obj.optString("description", obj.optString("introduction", obj.optString("about", obj.optString("synopsis", ""))))
                
                // A title counts as a series if any marker says so: subjectType 2 as number or
                // string, an isSeries or is_series flag of 1, a positive series_status, or
                // "series" in type or category.
                val subjectType = obj.optInt("subjectType", obj.optInt("subject_type", 0))
                val isSeries = (subjectType == 2 || obj.optInt("isSeries", 0) == 1 || obj.optInt("is_series", 0) == 1 || obj.optInt("series_status", 0) > 0 || 
                               type.contains("series", true) || category.contains("series", true) ||
                               obj.optString("subjectType", "") == "2")
                        
                // Years are cut to their first four characters, so "2021-05-14" becomes "2021",
                // while shorter values stay as they are; the rating falls back to "0.0".
                rawResults.add(Movie(
                    id = obj.optString("subjectId", obj.optString("id", "")),
                    title = title,
                    coverUrl = coverUrl,
                    description = desc,
                    year = if (year.length >= 4) year.substring(0, 4) else year,
                    rating = obj.optString("imdbRatingValue", obj.optString("score", "0.0")),
                    isPremium = obj.optInt("is_premium", 0) == 1,
                    vjName = vjName,
                    isSeries = isSeries
                ))
            }

            // Cache the results for this query
            GlobalCatalogManager.cacheSearch(q, rawResults)

            withContext(Dispatchers.Main) {
                // Server results replace the local ones; an empty answer keeps local hits shown
                // and gives the empty state only when there were none.
                if (rawResults.isNotEmpty() || localResults.isEmpty()) applySearchResults(query, rawResults)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                // A failure for a superseded query changes nothing. For the current query it ends
                // loading, and it shows the empty state only if no local hits were drawn.
                if (!isAdded || !isSearching || !currentSearchQuery.equals(query, ignoreCase = true)) return@withContext
                hideSearchLoading()
                if (searchAdapter.itemCount == 0) {
                    searchEmptyContainer.visibility = View.VISIBLE
                    rvSearchResults.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Fetches one trending page on the IO dispatcher and parses it with the same key fallbacks and
     * filters as search. updateTrendingList then either replaces trendingAdapter's rows or appends
     * to them, depending on isLoadMore.
     */
    private fun loadTrending(url: String, isLoadMore: Boolean = false) {
        // The flag is set before the coroutine starts so that a fast second scroll event cannot
        // start a parallel load. A replacing load cancels the one before it, so an older tab's
        // page cannot land in the new list.
        isLoadingTrending = true
        if (!isLoadMore) trendingJob?.cancel()
        trendingJob = scope.launch {
            try {
                val body = withContext(Dispatchers.IO) { fetchTrendingBody(this@SearchFragment, url) }

                val json = JSONObject(body)
                val data = json.optJSONObject("data")
                var list = data?.optJSONArray("list")
                if (list == null) {
                    list = data?.optJSONArray("items")
                }
                if (list == null) {
                    list = data?.optJSONArray("movies")
                }
                if ((list == null || list.length() == 0) && data?.optJSONArray("categories") != null) {
                    val categories = data.optJSONArray("categories")
                    if (categories.length() > 0) {
                        list = categories.getJSONObject(0).optJSONArray("movies")
                    }
                }
                
                if (list == null) {
                    list = JSONArray()
                }

                val parsedResults = mutableListOf<Movie>()
                val sharedPrefs = context?.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
                val allowAdult = sharedPrefs?.getBoolean("pref_allow_adult", false) ?: false
                
                for (i in 0 until list.length()) {
                    val obj = list.getJSONObject(i)
                    val title = obj.optString("title", "")
                    val genre = obj.optString("genre", "")
                    val isAdult = genre.contains("Adult", true) || genre.contains("Erotic", true)
                    
                    if (title.contains("[Hindi]", ignoreCase = true)) continue
                    
                    // Filter adult genre titles when adult streaming is disabled
                    if (!allowAdult && isAdult) continue

                    val coverObj = obj.optJSONObject("cover")
                    var coverUrl = coverObj?.optString("url")?.ifEmpty { obj.optString("coverVerticalUrl", obj.optString("coverUrl", "")) }
                        ?: obj.optString("cover", obj.optString("coverVerticalUrl", obj.optString("coverUrl", "")))

                    if (coverUrl.isNotEmpty() && !coverUrl.startsWith("http")) {
                        coverUrl = "${SecurityUtils.getBaseUrl()}/$coverUrl"
                    }

                    val year = obj.optString("releaseDate", obj.optString("release_date", obj.optString("year", "")))
                    val vjName = obj.optString("vjname", obj.optString("vj", obj.optString("vj_name", obj.optString("_badge", ""))))
                    val desc = obj.optString("description", obj.optString("introduction", obj.optString("about", obj.optString("synopsis", ""))))
                            
                    val movie = Movie(
                        id = obj.optString("subjectId", obj.optString("id", "")),
                        title = title,
                        coverUrl = coverUrl,
                        description = desc,
                        year = if (year.length >= 4) year.substring(0, 4) else year,
                        rating = obj.optString("imdbRatingValue", obj.optString("score", "0.0")),
                        isPremium = obj.optInt("is_premium", 0) == 1,
                        vjName = vjName,
                        genre = obj.optString("genre", "")
                    )
                    
                    // This parse also keeps the genre on each movie and hands every kept movie to
                    // GlobalCatalogManager.addMovie.
                    GlobalCatalogManager.addMovie(movie)
                    parsedResults.add(movie)
                }

                withContext(Dispatchers.Main) {
                    // The flag is cleared before the search check, so paging can go on later even
                    // when a page arriving during a search is discarded.
                    isLoadingTrending = false
                    if (!isSearching) updateTrendingList(this@SearchFragment, isLoadMore, parsedResults)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed next page is asked for again on the next scroll.
                withContext(Dispatchers.Main) { if (isLoadMore) trendingPage--; markTrendingLoadDone(this@SearchFragment) }
            }
        }
    }

    // Fetches missing descriptions for search results in the background
    internal fun fetchMissingDescriptions(items: List<Movie>) {
        // Only rows with a blank description and a non-blank id are fetched; if none qualify, no
        // coroutine starts.
        val missingItems = items.filter { it.description.isBlank() && it.id.isNotBlank() }
        if (missingItems.isEmpty()) return

        scope.launch {
            try {
                // Batches of detail requests; the rows of the search list are refreshed per batch.
                fetchDescriptionsInBatches(this, missingItems, client, this@SearchFragment)
            } catch (e: Exception) {
                // Failures are only logged, and rows already updated keep their descriptions.
                Log.e("SearchFragment", "Error fetching descriptions: ${e.message}")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels searches, trending loads and description fetches tied to the old view; the scope
        // itself stays active.
        scope.coroutineContext.cancelChildren()
    }

    // ─────────────────── Recent Search History Support ───────────────────

    private fun loadSearchHistory() {
        // History is stored under recent_searches as one string joined by "|", for example
        // "naruto|matrix"; blank pieces are filtered out, so an absent key hides the section.
        val prefs = requireContext().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val historyCsv = prefs.getString("recent_searches", "") ?: ""
        val historyList = historyCsv.split("|").filter { it.isNotBlank() }

        if (historyList.isEmpty()) {
            layoutRecentSearches.visibility = View.GONE
            return
        }

        layoutRecentSearches.visibility = View.VISIBLE
        // Old chips are removed first, because this runs again after every save or clear.
        cgRecentSearches.removeAllViews()

        for (query in historyList) {
            val chip = Chip(requireContext())
            chip.text = query
            chip.isCheckable = false
            // Chip styling
            chip.chipBackgroundColor = ColorStateList.valueOf(Color.parseColor("#333333"))
            chip.setTextColor(Color.WHITE)
            // Setting the text also fires the watcher, which queues a debounced search; that job
            // is then cancelled and runChipSearch runs at once instead.
            chip.setOnClickListener {
                etSearch.setText(query)
                etSearch.setSelection(query.length)
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(etSearch.windowToken, 0)
                searchJob?.cancel()
                searchJob = scope.launch { runChipSearch(this@SearchFragment, query) }
            }
            cgRecentSearches.addView(chip)
        }
    }

    /**
     * Moves the query to the front of the history and removes any earlier entry that differs only
     * in case: "a|b|c" with "B" becomes "B|a|c".
     */
    internal fun saveSearchQuery(query: String) {
        val prefs = requireContext().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val historyCsv = prefs.getString("recent_searches", "") ?: ""
        val historyList = historyCsv.split("|").filter { it.isNotBlank() }.toMutableList()

        // Clean query of duplicates
        historyList.removeAll { it.equals(query, ignoreCase = true) }

        // Add to the top of the list
        historyList.add(0, query)

        // Keep only the 10 most recent searches
        if (historyList.size > 10) {
            // Lists written here hold at most ten entries, so after one insertion dropping the
            // last entry is enough.
            historyList.removeAt(historyList.lastIndex)
        }

        // Save back to SharedPreferences
        prefs.edit().putString("recent_searches", historyList.joinToString("|")).apply()

        // Refresh UI history display
        loadSearchHistory()
    }

    /**
     * Removes the key outright; loadSearchHistory then finds no entries and hides the section.
     */
    private fun clearSearchHistory() {
        requireContext().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
            .edit().remove("recent_searches").apply()
        loadSearchHistory()
    }
}
