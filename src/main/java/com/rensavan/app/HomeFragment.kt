/*
 * Runs the home screen: a row of category tabs, a sectioned feed for the featured, movies, series
 * and kids categories, and a separate three-column Ugandan catalog with its own search box.
 * loadContent picks the loader for currentCategory and runs it on the IO dispatcher; loaders fetch
 * JSON from the proxy script, parse it into Movie objects and hand the results to the adapters on
 * the main thread. Feed sections are not fetched at once: loadFeed fills homeSectionQueue, and
 * loadNextHomeSection and checkHomeFeedViewport fetch one more section each time the list nears
 * its end, then page through a "You May Like" grid. Flags such as isLoadingSection,
 * isLoadingYouMayLike and isUgandanPaginating guard each stage against starting twice. The file
 * also defines the fuzzy matching helpers used by GlobalCatalogManager.searchLocal.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import java.net.URLEncoder
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class HomeFragment : Fragment() {

    /**
     * Ends in a slash so URLs built here append the script name directly; the filter lambdas and
     * addToList instead join getBaseUrl() with their own slash.
     */
    internal val BASE_URL = SecurityUtils.getBaseUrl() + "/"
    internal val client   = NetworkModule.client
    internal val USER_AGENT = "Android App"
    internal val MOBILE_ACCEPT = "application/json"
    /**
     * All launches start on the main thread; network work moves to IO inside fetch. The
     * SupervisorJob keeps one failed child from cancelling the others, and onDestroyView cancels
     * the whole scope.
     */
    private val scope    = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private var rvHome: RecyclerView? = null
    private var rvUgandan: RecyclerView? = null
    private var tvSearchHint: TextView? = null
    internal var loadingBar: View? = null
    private var topHeader: View? = null
    private var filterAnimator: ViewPropertyAnimator? = null
    private var isFiltersHidden = false
    private var featuredMovie: Movie? = null

    // Feed adapter
    internal val homeFeedAdapter = HomeFeedAdapter(
        { movie -> openDetail(movie) },
        { movie -> openDetail(movie) },
        { movie -> addToList(movie) },
        { title, url, filterKeyword -> openSeeAll(title, url, filterKeyword) },
        { title -> tvSearchHint?.text = title },
        { filter ->
            if (filter == "All") {
                // Choosing "All" clears the VJ filter and reloads the current category from the
                // start.
                selectedMovieOrSeriesFilter = "All"
                loadContent()
            } else {
                // The series tab uses tabId 1; every other category, movies included, uses tabId
                // 2.
                val tabId = if (currentCategory == "series") "1" else "2"
                val encodedFilter = URLEncoder.encode(filter, "UTF-8")
                // The page=1 suffix is removed again by openSeeAll before the URL is handed on.
                val filterUrl = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=filter&tabId=$tabId&vjname=$encodedFilter&page=1"
                openSeeAll("$filter", filterUrl)
            }
        }
    )

    /**
     * Shows the title of the hero currently in view as the search hint text.
     */
    private val heroChangeGlobalCallback: (String) -> Unit = { title -> tvSearchHint?.text = title }
    internal val ugandanHeroAdapter = TopHeroAdapter(
        onWatchClick = { movie -> openDetail(movie) },
        onListClick = { movie -> addToList(movie) },
        onHeroChange = heroChangeGlobalCallback
    )
    internal val ugandanAdapter = UgandanAdapter(
        onMovieClick = { movie -> openDetail(movie) },
        onSeeAllClick = { vj, url -> openSeeAll(vj, url) },
        onFilterClick = { vj -> 
            if (vj != "All") {
                // "All" is ignored here; any other VJ opens a see-all screen on the ug_catalog
                // endpoint filtered by that name.
                val encodedVj = URLEncoder.encode(vj, "UTF-8")
                val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=ug_catalog&vjname=$encodedVj&page=1"
                openSeeAll(vj, url)
            }
        }
    )

    internal val ugandanVjs = listOf("All", "VJ Junior", "VJ Emmy", "VJ Jingo", "VJ Ice P", "VJ Kevo", "VJ Uncle T")
    /**
     * Key of the tab in view. loadContent, loadFeed, extractItems, parseMovieList and openSeeAll
     * all branch on it, so it must be set before any of them runs.
     */
    internal var currentCategory = "featured"
    private var selectedUgandanVj = "All"
    internal var selectedMovieOrSeriesFilter = "All"

    // Ugandan catalog state
    internal val allUgandanMovies = mutableListOf<Movie>()
    /**
     * Last ug_latest page appended to the Ugandan grid; loadNextUgandanPage requests currentPage +
     * 1 and only advances this after a non-empty page.
     */
    internal var currentPage = 1
    /**
     * Set to false when a ug_latest page comes back empty, which stops further Ugandan paging;
     * selectTab sets it back to true.
     */
    internal var hasMorePages = true
    internal var currentUgandanSearchQuery = ""
    /**
     * Search paging state: the page counter is set to 1 each time the query text changes and is
     * raised by loadNextUgandanSearchPage before each fetch.
     */
    internal var currentUgandanSearchPage = 1
    internal var hasMoreUgandanSearchPages = false
    /**
     * True while a search page is being fetched; the scroll listener will not request another page
     * until it is cleared.
     */
    internal var isFetchingUgandanSearch = false
    /**
     * True while loadNextUgandanPage has a request in flight; reset in its finally block so a
     * failure does not block later paging.
     */
    internal var isUgandanPaginating = false
    private var isUgandanSearching = false

    // Tabs
    private var tabHome: TextView? = null
    private var tabMovies: TextView? = null
    private var tabSeries: TextView? = null
    private var tabKids: TextView? = null
    private var tabUgandan: TextView? = null
    private var tabReports: TextView? = null
    private var hsvTabs: HorizontalScrollView? = null

    /**
     * One lazily loaded feed row: title and source URL, isGridMode passed through to
     * HomeFeedAdapter.addSection, and filterKeyword keeping only movies whose title contains it,
     * ignoring case.
     */
    data class SectionDef(
        val title: String,
        val url: String,
        val isGridMode: Boolean = false,
        val filterKeyword: String? = null
    )

    /**
     * Sections still to fetch for the current tab; homeSectionIndex points at the next one and is
     * advanced before each fetch, so a failed section is skipped rather than retried.
     */
    internal val homeSectionQueue = mutableListOf<SectionDef>()
    internal var homeSectionIndex = 0
    /**
     * True while a section fetch is running; both loadNextHomeSection and checkHomeFeedViewport
     * return early while it is set.
     */
    internal var isLoadingSection = false
    /**
     * Next page number for the "You May Like" grid; loadFeed resets it to 1 and it rises only
     * after a non-empty page.
     */
    internal var youMayLikePage = 1
    internal var isLoadingYouMayLike = false
    /**
     * False until the first "You May Like" page arrives; after that, further pages are appended to
     * the last section instead of adding a new one.
     */
    internal var isYouMayLikeAdded = false

    /** ug_catalog movies that don't belong to a known VJ carousel, sorted descending. */
    internal var cachedUgandanOthers: List<Movie>? = null

    /** Parsed ug_latest items. */
    internal var cachedUgandanLatest: List<Movie>? = null

    /**
     * Named `action=ug_catalog` carousels from the backend.
     * each row: Triple(carouselTitle, seeAllUrl, movies)
     * seeAllUrl is the ug_catalog endpoint filtered to that VJ/category.
     */
    internal var cachedUgandanCarousels: List<Triple<String, String, List<Movie>>>? = null
    /**
     * Response bodies keyed by full URL, filled only by fetchRaw for page-1 or unpaged requests
     * that passed its JSON check. Entries are never removed while the fragment lives, so switching
     * back to a tab reuses them.
     */
    private val memoryCache = mutableMapOf<String, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    /**
     * Binds views, wires the offline retry, the Ugandan search box, both RecyclerViews and the tab
     * row, then loads the default featured tab. The tab handlers need the views found here, so the
     * findViewById calls must run first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadingBar     = view.findViewById(R.id.home_loading)
        rvHome         = view.findViewById(R.id.rv_home_feed)
        rvUgandan      = view.findViewById(R.id.rv_ugandan)
        topHeader      = view.findViewById(R.id.top_header_container)
        tvSearchHint   = view.findViewById(R.id.tv_search_hint)

        // Offline UI
        val homeOfflineLayout = view.findViewById<View>(R.id.home_offline_layout)
        val btnRetry = view.findViewById<View>(R.id.btn_retry_connection)
        val btnDownloads = view.findViewById<View>(R.id.btn_go_to_downloads)

        // Retry hides the offline panel and shows the spinner before reloading the current
        // category.
        btnRetry.setOnClickListener {
            homeOfflineLayout.visibility = View.GONE
            loadingBar!!.visibility = View.VISIBLE
            loadContent()
        }

        btnDownloads.setOnClickListener {
            (activity as? MainActivity)?.openDownloads()
        }

        // Profile icon opens profile page
        view.findViewById<View>(R.id.btn_profile_top)?.setOnClickListener {
            (activity as? MainActivity)?.findViewById<View>(R.id.nav_btn_profile)?.performClick()
        }
        val etSearchUgandan = view.findViewById<EditText>(R.id.et_search_ugandan)
        // Debounces the Ugandan search box: each edit cancels the pending job, so a request starts
        // only after 400 ms with no further typing.
        etSearchUgandan?.addTextChangedListener(object : TextWatcher {
            private var searchJob: Job? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s?.toString()?.trim() ?: ""
                // Search state is reset at once, before the delay, so the scroll listener already
                // sees the new query and page 1.
                currentUgandanSearchQuery = query
                currentUgandanSearchPage = 1
                hasMoreUgandanSearchPages = true
                
                // Cancelling here also stops the delay of a job that has not fired yet, so only
                // the newest text is searched.
                searchJob?.cancel()
                searchJob = scope.launch {
                    delay(400)
                    // An empty query clears the grid, and the click on the Movies tab runs its
                    // listener, which calls selectTab for the movies category.
                    if (query.isEmpty()) {
                        ugandanAdapter.clear()
                        // Restore tab active carousel layout
                        val moviesTab = view?.findViewById<TextView>(R.id.tab_movies)
                        moviesTab?.performClick()
                    } else {
                        // A non-empty query replaces the grid with a single "Search:" header
                        // before page 1 is requested.
                        isUgandanSearching = true
                        ugandanAdapter.clear()
                        
                        // Set UI to special Ugandan category rendering context
                        ugandanAdapter.addHeader("Search: $query")
                        
                        // Fetch Page 1
                                isFetchingUgandanSearch = true
                        
                        // The search request runs on IO in its own launch, apart from the debounce
                        // job.
                        scope.launch(Dispatchers.IO) { searchUgandan(query) }
                    }
                }
            }
        })

        // mutate() gives this view its own copy of the background drawable, so setting its alpha
        // to 0 leaves other users of the same resource unchanged.
        topHeader!!.background.mutate().alpha = 0
        topHeader!!.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> }

        // Vertical home feed
        val layoutManager = GridLayoutManager(requireContext(), 3).apply {
            // Rows the feed adapter marks as full span take all 3 columns; every other item fills
            // one cell of the grid.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(pos: Int) = if (homeFeedAdapter.isFullSpan(pos)) 3 else 1
            }
        }
        rvHome!!.layoutManager = layoutManager
        val spacingPx = requireContext().resources.getDimensionPixelSize(R.dimen.grid_spacing)
        // Guards against stacking a second spacing decoration if this setup runs again on the same
        // RecyclerView.
        if (rvHome!!.itemDecorationCount == 0) {
            rvHome!!.addItemDecoration(GridSpacingDecoration(3, spacingPx))
        }
        rvHome!!.adapter = homeFeedAdapter
        // On each scroll it first checks whether more feed content is needed, then slides the top
        // header out or back in with the scroll direction.
        rvHome!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Scroll deltas of 5 px or less are ignored, so small jitters do not toggle the
            // header.
            private val scrollThreshold = 5
            
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Primary: RecyclerView scroll position
                checkHomeFeedViewport()
                
                // Header stays put on the Ugandan tab
                if (currentCategory == "ugandan") return
                
                // Fallback: NestedScrollView header scroll
                val nestedScroll = topHeader!!.rootView?.findViewById<NestedScrollView>(R.id.nested_scroll_home)
                // The header only hides once the enclosing scroll view is more than 50 px down;
                // above that it stays as it is.
                if (nestedScroll != null && nestedScroll.scrollY > 50) {
                    // Scrolling down hides the header: any running animation is cancelled, then it
                    // moves up by its own height and fades out over 250 ms.
                    if (dy > scrollThreshold && !isFiltersHidden) {
                        filterAnimator?.cancel()
                        isFiltersHidden = true
                        filterAnimator = topHeader!!.animate()
                            .translationY(-topHeader!!.height.toFloat())
                            .alpha(0f).setDuration(250).setInterpolator(DecelerateInterpolator())
                            .withEndAction { filterAnimator = null; if (isAdded) topHeader!!.visibility = View.GONE }
                        filterAnimator!!.start()
                    } else if (dy < -scrollThreshold && isFiltersHidden) {
                        filterAnimator?.cancel()
                        isFiltersHidden = false
                        topHeader!!.visibility = View.VISIBLE
                        filterAnimator = topHeader!!.animate()
                            .translationY(0f).alpha(1f).setDuration(250).setInterpolator(DecelerateInterpolator())
                            .withEndAction { filterAnimator = null }
                        filterAnimator!!.start()
                    }
                }
            }
        })

        // Ugandan — 3-column grid
        val ugLm = GridLayoutManager(requireContext(), 3)
        // ConcatAdapter positions include the hero items first, so subtracting
        // ugandanHeroAdapter.itemCount gives the position inside ugandanAdapter. Section and
        // category rows span all 3 columns; movie cells take one.
        ugLm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(pos: Int): Int {
                return when (ugandanAdapter.getItemViewType(pos - ugandanHeroAdapter.itemCount)) {
                    UgandanAdapter.TYPE_SECTION -> 3
                    UgandanAdapter.TYPE_CATEGORY -> 3
                    else -> 1
                }
            }
        }
        rvUgandan!!.layoutManager = ugLm
        rvUgandan!!.addItemDecoration(GridSpacingDecoration(3, resources.getDimensionPixelSize(R.dimen.grid_spacing)))
        // Concat: hero carousel at top, grid below
        rvUgandan!!.adapter = ConcatAdapter(ugandanHeroAdapter, ugandanAdapter)
        rvUgandan!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                val lm = rv.layoutManager as? GridLayoutManager ?: return

                // Page by visible edge, not total item count. ConcatAdapter includes the
                // hero item, so threshold math based on itemCount can trigger from page 1.
                if (currentUgandanSearchQuery.isNotBlank() && currentCategory == "ugandan") {
                    // In search mode the next page is requested once the last visible item is
                    // within 3 of the end, unless a fetch is running or the last page came back
                    // empty.
                    if (!isFetchingUgandanSearch && hasMoreUgandanSearchPages &&
                        lm.findLastVisibleItemPosition() >= lm.itemCount - 3
                    ) {
                        loadNextUgandanSearchPage()
                    }
                    // Search mode returns here, so it never also triggers ug_latest paging.
                    return
                }

                // The minus one drops the hero row; paging starts when this index is within 9 of
                // the rendered movies, e.g. 30 rendered movies trigger at index 21.
                val lastVisibleIndex = lm.findLastVisibleItemPosition() - 1
                val renderedMovies = ugandanAdapter.currentList.size
                if (!isUgandanPaginating && lastVisibleIndex >= renderedMovies - 9) {
                    loadNextUgandanPage()
                }
            }
        })

        tabHome    = view.findViewById(R.id.tab_home)
        tabMovies  = view.findViewById(R.id.tab_movies)
        tabSeries  = view.findViewById(R.id.tab_series)
        tabKids    = view.findViewById(R.id.tab_kids)
        tabUgandan = view.findViewById(R.id.tab_ugandan)
        tabReports = view.findViewById(R.id.tab_reports)
        hsvTabs    = view.findViewById(R.id.hsv_tabs)

        view.findViewById<View>(R.id.btn_search_top)?.setOnClickListener {
            (activity as? MainActivity)?.openSearch()
        }

        // The Reports tab is left out because it opens a separate activity and never takes the
        // selected style.
        val allTabs = listOf(tabHome!!, tabMovies!!, tabSeries!!, tabKids!!, tabUgandan!!)

        tabHome!!.setOnClickListener {
            selectTab(allTabs, view, tabHome!!, "featured")
        }
        tabMovies!!.setOnClickListener {
            selectTab(allTabs, view, tabMovies!!, "movies")
        }
        tabSeries!!.setOnClickListener {
            selectTab(allTabs, view, tabSeries!!, "series")
        }
        tabKids!!.setOnClickListener {
            selectTab(allTabs, view, tabKids!!, "kids")
        }
        tabUgandan!!.setOnClickListener {
            selectTab(allTabs, view, tabUgandan!!, "ugandan")
        }
        tabReports!!.setOnClickListener {
            startActivity(Intent(requireContext(), ReportsActivity::class.java))
        }

        loadContent()
    }

    /**
     * Switches the visible category: resets filters and paging, restyles the tab row, swaps which
     * RecyclerView is shown, toggles the search controls and reloads. Tapping the active tab again
     * does nothing because of the early return.
     */
    private fun selectTab(allTabs: List<TextView>, view: View?, activeTab: TextView, category: String) {
        if (currentCategory == category) return
        currentCategory = category
        selectedMovieOrSeriesFilter = "All"
        currentPage     = 1
        hasMorePages     = true
        // The Ugandan grid is cleared on every switch, so returning to that tab always rebuilds
        // it.
        ugandanAdapter.clear()

        // Reset all tab styles
        allTabs.forEach { tab ->
            tab.setTextColor(requireContext().getColor(R.color.pica_muted))
            tab.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tab_unselected)
        }

        // Highlight active tab
        activeTab.setTextColor(Color.WHITE)
        activeTab.background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_tab_active_cinevia)

        // Every category except "ugandan" uses the shared home feed RecyclerView.
        val isHomeFeeds = category == "featured" || category == "movies" || category == "series" || category == "kids" || category == "anime"
        val isUgandan   = category == "ugandan"

        rvHome?.visibility      = if (isHomeFeeds) View.VISIBLE else View.GONE
        rvUgandan?.visibility   = if (isUgandan)   View.VISIBLE else View.GONE
        
        // Scroll horizontal tabs to active category properly
        hsvTabs?.post {
            val targetScroll = activeTab.left - (hsvTabs!!.width / 2) + (activeTab.width / 2)
            hsvTabs!!.smoothScrollTo(targetScroll, 0)
        }

        // Update top header search icons visibility dynamically
        val searchIcon = view?.findViewById<View>(R.id.btn_search_top)
        val ugandanSearchLayout = view?.findViewById<View>(R.id.layout_search_ugandan)
        if (isUgandan) {
            searchIcon?.visibility = View.GONE
            ugandanSearchLayout?.visibility = View.VISIBLE
        } else {
            searchIcon?.visibility = View.VISIBLE
            ugandanSearchLayout?.visibility = View.GONE
        }
        // Reset header background to transparent
        topHeader!!.background.mutate().alpha = 0
        loadContent()
    }

    /**
     * The URL chosen here is only used to decide whether the spinner is needed: a cached URL means
     * no spinner. The loaders build their own request URLs, which differ for some tabs, e.g.
     * featured actually fetches action=featured.
     */
    private fun loadContent() {
        val url = when (currentCategory) {
            "featured" -> "${BASE_URL}mobile_proxy_v2.php?action=home&tabId=2&page=1"
            "movies"   -> "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=2&sort=Hottest&page=1"
            "series"   -> "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=1&sort=Hottest&page=1"
            "kids"     -> "${BASE_URL}mobile_proxy_v2.php?action=kids&sort=Hottest&page=1"
            "ugandan"  -> "${BASE_URL}mobile_proxy_v2.php?action=ug_catalog&vjname=All&page=1"
            else       -> "${BASE_URL}mobile_proxy_v2.php?action=filter&tabId=1&sort=Hottest&page=1"
        }

        if (!memoryCache.containsKey(url)) {
            loadingBar!!.visibility = View.VISIBLE
        }

        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // currentCategory is read again inside the IO block, so a tab switch between
                    // launch and this point picks the newer category's loader.
                    if (currentCategory == "ugandan") {
                        loadUgandanCatalog()
                    } else {
                        loadFeed(currentCategory)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    loadingBar!!.visibility = View.GONE
                    view?.findViewById<View>(R.id.home_offline_layout)?.visibility = View.VISIBLE
                }
            }
        }
    }

    // ── Dynamic crossfade feed ────────────────────────────────────────────────

    internal suspend fun loadFeed(category: String) {
        // Runs on the main thread first so the old feed is cleared before any new rows are added.
        withContext(Dispatchers.Main) {
            rvHome?.visibility = View.VISIBLE; rvUgandan?.visibility = View.GONE
            view?.findViewById<View>(R.id.home_offline_layout)?.visibility = View.GONE
            // The previous tab's hero, chips and sections go before this feed's arrive.
            resetFeedState()
        }

        // Only used by categories that fall through to the action=home URL below, i.e. movies and
        // series.
        val homeTab = when (category) { "movies" -> "tabId=2"; "series" -> "tabId=1"; "kids" -> "kids"; else -> "featured" }
        val mainUrl = when (category) {
            "featured" -> "${BASE_URL}mobile_proxy_v2.php?action=featured"
            "kids" -> "${BASE_URL}mobile_proxy_v2.php?action=kids&page=1"
            "anime" -> """${BASE_URL}mobile_proxy_v2.php?action=filter&genre=Anime&page=1"""
            else -> "${BASE_URL}mobile_proxy_v2.php?action=home&$homeTab&page=1"
        }

        val homeJson = fetch(mainUrl)

        // Setup Static Hero item
        val homeData = JSONObject(homeJson).optJSONObject("data") ?: JSONObject(homeJson)
        val items = homeData.optJSONArray("items")
        if (items != null && items.length() > 0) {
            val heroMovies = mutableListOf<Movie>()
            // parseMovie is called directly, so the adult and bracket-language filters of
            // parseMovieList do not apply to hero items.
            for (i in 0 until minOf(items.length(), 5)) heroMovies.add(parseMovie(items.getJSONObject(i)))
            if (heroMovies.isNotEmpty()) {
                featuredMovie = heroMovies[0]
                withContext(Dispatchers.Main) { homeFeedAdapter.updateHero(heroMovies) }
            }
        }

        // Base of every section URL below; each section appends its own query string.
        val PROXY = "${BASE_URL}mobile_proxy_v2.php"

        val sections = mutableListOf<SectionDef>()
        when (category) {
            "movies" -> {
                // Chip labels for the movies tab; tapping one other than "All" opens a see-all
                // screen filtered by that VJ.
                withContext(Dispatchers.Main) { homeFeedAdapter.setCategories(listOf("All", "Junior", "Emmy", "Jingo", "Ice P", "Kevo")) }
                // With a VJ filter the tab gets one grid section for that VJ instead of the
                // default rows.
                if (selectedMovieOrSeriesFilter != "All") {
                    val encodedFilter = URLEncoder.encode(selectedMovieOrSeriesFilter, "UTF-8")
                    sections.add(SectionDef("Filtered: $selectedMovieOrSeriesFilter", "$PROXY?action=filter&tabId=2&vjname=$encodedFilter&page=1", true))
                } else {
                    sections.addAll(
                        listOf(
                            SectionDef("Trending Movies", "$PROXY?action=filter&tabId=2&sort=Hottest&page=1"),
                            SectionDef("VJ Junior", "$PROXY?action=filter&tabId=2&vjname=Junior&page=1"),
                            SectionDef("VJ Emmy", "$PROXY?action=filter&tabId=2&vjname=Emmy&page=1"),
                            SectionDef("VJ Jingo", "$PROXY?action=filter&tabId=2&vjname=Jingo&page=1"),
                            SectionDef("VJ Ice P", "$PROXY?action=filter&tabId=2&vjname=Ice+P&page=1"),
                            SectionDef("VJ Kevo", "$PROXY?action=filter&tabId=2&vjname=Kevo&page=1")
                        )
                    )
                }
            }
            "series" -> {
                withContext(Dispatchers.Main) { homeFeedAdapter.setCategories(listOf("All", "Junior", "Emmy", "Jingo", "Ice P", "Kevo")) }
                if (selectedMovieOrSeriesFilter != "All") {
                    val encodedFilter = URLEncoder.encode(selectedMovieOrSeriesFilter, "UTF-8")
                    sections.add(SectionDef("Filtered: $selectedMovieOrSeriesFilter", "$PROXY?action=filter&tabId=1&vjname=$encodedFilter&page=1", true))
                } else {
                    sections.addAll(
                        listOf(
                            SectionDef("Trending TV", "$PROXY?action=filter&tabId=1&sort=Hottest&page=1"),
                            SectionDef("VJ Junior", "$PROXY?action=filter&tabId=1&vjname=Junior&page=1"),
                            SectionDef("VJ Emmy", "$PROXY?action=filter&tabId=1&vjname=Emmy&page=1"),
                            SectionDef("VJ Jingo", "$PROXY?action=filter&tabId=1&vjname=Jingo&page=1"),
                            SectionDef("VJ Ice P", "$PROXY?action=filter&tabId=1&vjname=Ice+P&page=1")
                        )
                    )
                }
            }
            "featured" -> {
                withContext(Dispatchers.Main) { homeFeedAdapter.setCategories(listOf("All", "Junior", "Emmy", "Jingo", "Ice P", "Kevo")) }
                // Kids and trending are fetched in parallel and both must succeed; either failure
                // ends loadFeed and reaches the offline handler.
                val (kidsRaw, trendingRaw) = coroutineScope {
                    val kidsDeferred = async { fetch("${PROXY}?action=filter&genre=Kids&page=1") }
                    val trendingDeferred = async { fetch("${PROXY}?action=filter&tabId=1&sort=Hottest&page=1") }
                    kidsDeferred.await() to trendingDeferred.await()
                }
                // A response without a "data" object parses as an empty list instead of throwing.
                val kidsItems = extractItems(JSONObject(kidsRaw).optJSONObject("data") ?: JSONObject())
                val trendingItems = extractItems(JSONObject(trendingRaw).optJSONObject("data") ?: JSONObject())
                // The section loader counts as busy until the queue below is set, so a scroll check
                // in between cannot start "You May Like" ahead of the queued sections.
                withContext(Dispatchers.Main) {
                    isLoadingSection = true
                    homeFeedAdapter.addSection("Trending", "${PROXY}?action=filter&tabId=1&sort=Hottest&page=1", trendingItems, false)
                    homeFeedAdapter.addSection("Kids", "${PROXY}?action=filter&genre=Kids&page=1", kidsItems, false)
                }
                sections.addAll(
                    listOf(
                        SectionDef("VJ Junior", "$PROXY?action=filter&vjname=Junior&page=1"),
                        SectionDef("VJ Emmy", "$PROXY?action=filter&vjname=Emmy&page=1"),
                        SectionDef("VJ Jingo", "$PROXY?action=filter&vjname=Jingo&page=1"),
                        SectionDef("VJ Ice P", "$PROXY?action=filter&vjname=Ice+P&page=1"),
                        SectionDef("VJ Kevo", "$PROXY?action=filter&vjname=Kevo&page=1")
                    )
                )
            }
            "kids" -> {
                withContext(Dispatchers.Main) { homeFeedAdapter.setCategories(emptyList()) }
                sections.addAll(
                    listOf(
                        SectionDef("Popular Kids", "$PROXY?action=kids&sort=Hottest&page=1"),
                        SectionDef("Animation", "$PROXY?action=filter&tabId=2&genre=Animation&page=1"),
                        SectionDef("Family", "$PROXY?action=filter&tabId=2&genre=Family&page=1")
                    )
                )
            }
            "anime" -> {
                withContext(Dispatchers.Main) { homeFeedAdapter.setCategories(emptyList()) }
                sections.addAll(
                    listOf(
                        SectionDef("Dubbed", """$PROXY?action=filter&genre=Anime&sort=Hottest&page=1""", false, "[English]"),
                        SectionDef("Popular Anime", """$PROXY?action=filter&genre=Anime&sort=Rating&page=1"""),
                        SectionDef("Anime Series", """$PROXY?action=filter&tabId=1&genre=Anime&page=1"""),
                        SectionDef("Anime Movies", """$PROXY?action=filter&tabId=2&genre=Anime&page=1""")
                    )
                )
            }
        }

        // The queue and paging state are replaced in one main-thread block, then the first queued
        // section is requested. Clearing isLoadingSection here ends the busy state set above for
        // the featured tab.
        withContext(Dispatchers.Main) {
            homeSectionQueue.clear()
            homeSectionQueue.addAll(sections)
            homeSectionIndex = 0
            youMayLikePage = 1
            isYouMayLikeAdded = false
            isLoadingSection = false
            loadingBar!!.visibility = View.GONE
            loadNextHomeSection()
        }
    }

    /**
     * Three modes, checked in order: with a VJ filter past the first section it appends the next
     * queued page to the last section; otherwise it fetches the next queued section; once the
     * queue is done it may start "You May Like". Each fetch sets isLoadingSection, so only one
     * runs at a time.
     */
    internal fun loadNextHomeSection() {
        if (isLoadingSection) return

        if (selectedMovieOrSeriesFilter != "All" && homeSectionIndex > 0) {
            isLoadingSection = true
            scope.launch {
                try {
                    // The index is read on the main thread and advanced before the fetch suspends,
                    // so a second call cannot pick the same entry.
                    val nextIndex = homeSectionIndex
                    if (nextIndex < homeSectionQueue.size) {
                        val def = homeSectionQueue[nextIndex]
                        homeSectionIndex = nextIndex + 1
                        val raw = fetch(def.url)
                        val movies = extractItems(JSONObject(raw).optJSONObject("data") ?: JSONObject(raw))
                        if (movies.isNotEmpty()) {
                            withContext(Dispatchers.Main) { homeFeedAdapter.appendMoviesToLastSection(movies) }
                        }
                    }
                } catch (_: Exception) {
                } finally {
                    // Cleared in finally so a failed fetch does not block later sections; the
                    // posted viewport check then starts the next load if the list still does not
                    // fill the screen.
                    isLoadingSection = false
                    rvHome?.post { checkHomeFeedViewport() }
                }
            }
            return
        }

        if (homeSectionIndex < homeSectionQueue.size) {
            val def = homeSectionQueue[homeSectionIndex]
            isLoadingSection = true
            scope.launch {
                try {
                    // Advanced before the fetch, so an entry whose request fails is skipped for
                    // good.
                    homeSectionIndex++
                    val raw = fetch(def.url)
                    val parsed = extractItems(JSONObject(raw).optJSONObject("data") ?: JSONObject(raw))
                    // With filterKeyword "[English]", only titles containing that text, ignoring
                    // case, are kept for the Dubbed row.
                    val movies = def.filterKeyword?.let { keyword -> parsed.filter { it.title.contains(keyword, true) } } ?: parsed
                    withContext(Dispatchers.Main) {
                        // The section is added even when it has no movies.
                        homeFeedAdapter.addSection(def.title, def.url, movies, def.isGridMode)
                    }
                } catch (_: Exception) {
                } finally {
                    isLoadingSection = false
                    // Posted so it runs after the new section is laid out, letting short lists
                    // fill the screen one section at a time.
                    rvHome?.post { checkHomeFeedViewport() }
                }
            }
            return
        }

        // After the last queued section, "You May Like" starts only when the list has more than 3
        // items and the last visible one is within 4 of the end.
        if (currentCategory != "ugandan" && homeSectionIndex >= homeSectionQueue.size) {
            val lm = rvHome?.layoutManager as? LinearLayoutManager
            val lastVisible = lm?.findLastVisibleItemPosition() ?: 0
            val total = lm?.itemCount ?: 0
            if (total > 3 && lastVisible >= total - 4) loadYouMayLikeInfinite()
        }
    }

    /**
     * Loads one more page of the "You May Like" grid; isLoadingYouMayLike keeps two pages from
     * being requested at once and is cleared in finally.
     */
    private fun loadYouMayLikeInfinite() {
        if (isLoadingYouMayLike) return
        isLoadingYouMayLike = true
        scope.launch {
            try {
                val PROXY = "${BASE_URL}mobile_proxy_v2.php"
                // Movies, series and kids use their own "Hottest" listings; any other category,
                // featured included, pages through the Anime filter.
                val url = when (currentCategory) {
                    "movies" -> "$PROXY?action=filter&tabId=2&sort=Hottest&page=$youMayLikePage"
                    "series" -> "$PROXY?action=filter&tabId=1&sort=Hottest&page=$youMayLikePage"
                    "kids"   -> "$PROXY?action=kids&sort=Hottest&page=$youMayLikePage"
                    else     -> """$PROXY?action=filter&genre=Anime&sort=Hottest&page=$youMayLikePage"""
                }
                val raw = fetch(url)
                val json = JSONObject(raw).optJSONObject("data") ?: JSONObject(raw)
                val movies = extractItems(json)
                if (movies.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        // The first non-empty page creates the grid section; later pages are
                        // appended to the last section, which is assumed to be that grid.
                        if (!isYouMayLikeAdded) {
                            isYouMayLikeAdded = true
                            homeFeedAdapter.addSection("You May Like", url, movies, true)
                        } else {
                            homeFeedAdapter.appendMoviesToLastSection(movies)
                        }
                    }
                    // The page counter only advances after a non-empty page, so the same page is
                    // asked again if it comes back empty.
                    youMayLikePage++
                } else {
                    // An empty page and any failure both show the end-of-feed message.
                    withContext(Dispatchers.Main) { homeFeedAdapter.appendEndMessage() }
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) { homeFeedAdapter.appendEndMessage() }
            } finally {
                isLoadingYouMayLike = false
            }
        }
    }

    /**
     * Called on every scroll and after each section loads. While queued sections remain it asks
     * for the next one when within 3 items of the end or when the list is empty; after that it
     * follows the same "You May Like" rule as loadNextHomeSection.
     */
    internal fun checkHomeFeedViewport() {
        if (isLoadingSection || isLoadingYouMayLike) return
        val lm = rvHome?.layoutManager as? LinearLayoutManager ?: return
        val last = lm.findLastVisibleItemPosition()
        val total = lm.itemCount
        if (homeSectionIndex < homeSectionQueue.size) {
            if (last >= total - 3 || total == 0) loadNextHomeSection()
        } else if (currentCategory != "ugandan" && total > 3 && last >= total - 4) {
            loadYouMayLikeInfinite()
        }
    }

    // ── Ugandan catalog loader ────────────────────────────────────────────────

    /**
     * Loads the Ugandan catalog: `ug_latest` first, then the `ug_catalog` categories.
     * Categories of known VJs become carousels; all other movies go to [cachedUgandanOthers].
     *
     * @param skipFetch when true, skips both requests and only applies the cached data.
     */
    internal suspend fun loadUgandanCatalog(skipFetch: Boolean = false) {
        // Fresh loads clear allUgandanMovies first so the latest items and catalog categories are
        // not added twice.
        if (!skipFetch) {
            allUgandanMovies.clear()
            try {
                val latestUrl = "${BASE_URL}mobile_proxy_v2.php?action=ug_latest&page=1"
                val latestRaw = fetch(latestUrl)
                val latestJson = JSONObject(latestRaw)
                val latestData = latestJson.optJSONObject("data") ?: latestJson
                val latestItems = latestData.optJSONArray("items")
                if (latestItems != null && latestItems.length() > 0) {
                    val parsedLatest = parseMovieList(latestItems)
                    // Only a non-empty ug_latest result replaces the cache; a failed or empty
                    // fetch keeps the previous value.
                    cachedUgandanLatest = parsedLatest
                    allUgandanMovies.addAll(parsedLatest)
                }
            } catch (e: Exception) {
                Log.e("PicaUgandan", "ug_latest load failed: ${e.message}")
            }

            try {
                val url = "${BASE_URL}mobile_proxy_v2.php?action=ug_catalog"
                val raw = fetch(url)
                val json = JSONObject(raw)
                // A response without a "code" field counts as a failure, because the default is 1;
                // only code 0 is used.
                if (json.optInt("code", 1) == 0) {
                    val data = json.optJSONObject("data")
                    val categoriesArray = data?.optJSONArray("categories")
                    if (categoriesArray != null) {
                        // Lowercase keywords used only for ordering and for the carousel test
                        // below.
                        val knownVjs = listOf("junior", "emmy", "jingo", "ice p", "kevo", "uncle t", "uganda rensavan")
                        val vjMap = mutableMapOf<String, MutableList<Movie>>()

                        for (i in 0 until categoriesArray.length()) {
                            val categoryObj = categoriesArray.getJSONObject(i)
                            val catName = categoryObj.optString("name", "")
                            // Categories with a blank name are skipped along with their movies.
                            if (catName.isBlank()) continue

                            val moviesArr = categoryObj.optJSONArray("movies")
                            val parsed = parseMovieList(moviesArr)

                            // Names are collapsed by substring, so "Junior Movies" and "VJ Junior
                            // Series" both end up in "VJ Junior". The first matching keyword wins
                            // in the order listed; names with none keep their own text.
                            val mappedName = when {
                                catName.contains("junior", true) -> "VJ Junior"
                                catName.contains("emmy", true) -> "VJ Emmy"
                                catName.contains("jingo", true) -> "VJ Jingo"
                                catName.contains("ice p", true) -> "VJ Ice P"
                                catName.contains("kevo", true) -> "VJ Kevo"
                                catName.contains("uncle t", true) -> "VJ Uncle T"
                                else -> catName
                            }

                            // Empty categories are dropped, so they never become carousels or add
                            // to Others.
                            if (parsed.isNotEmpty()) {
                                allUgandanMovies.addAll(parsed)
                                vjMap.getOrPut(mappedName) { mutableListOf() }.addAll(parsed)
                            }
                        }

                        val baseCarousels = mutableListOf<Triple<String, String, List<Movie>>>()
                        val othersAccumulator = mutableListOf<Movie>()

                        // Known VJs first in knownVjs order; other categories keep their catalog order.
                        val sortedMapKeys = vjMap.keys.toList().sortedWith { a, b ->
                            val aIdx = knownVjs.indexOfFirst { kw -> a.equals(kw, true) || a.equals("vj $kw", true) }
                            val bIdx = knownVjs.indexOfFirst { kw -> b.equals(kw, true) || b.equals("vj $kw", true) }
                            when {
                                aIdx != -1 && bIdx != -1 -> aIdx.compareTo(bIdx)
                                aIdx != -1 -> -1
                                bIdx != -1 -> 1
                                else -> 0
                            }
                        }

                        for (name in sortedMapKeys) {
                            val movies = vjMap[name] ?: continue

                            // "uganda rensavan" is in knownVjs but has no mapping above, so a
                            // category with exactly that name, or "vj uganda rensavan", becomes
                            // a carousel under its own name.
                            val isKnownVj = knownVjs.any { kw -> name.equals(kw, true) || name.equals("vj $kw", true) }

                            // The see-all URL carries no page parameter; the name is URL-encoded,
                            // so "VJ Ice P" is sent as "VJ+Ice+P".
                            if (isKnownVj) {
                                val encodedName = URLEncoder.encode(name, "UTF-8")
                                val carouselSeeAllUrl = "${BASE_URL}mobile_proxy_v2.php?action=ug_catalog&vjname=$encodedName"
                                baseCarousels.add(Triple(name, carouselSeeAllUrl, movies.toList()))
                            } else {
                                // Categories not matching the known VJ list go to Others
                                othersAccumulator.addAll(movies)
                            }
                        }

                        // year is a string, so this is text order; it matches numeric order for
                        // four-digit years, and blank years sort last.
                        othersAccumulator.sortByDescending { it.year }

                        // Both caches are only replaced when the categories array was present;
                        // otherwise the previous carousels and Others stay in use.
                        cachedUgandanCarousels = baseCarousels
                        cachedUgandanOthers = othersAccumulator
                    }
                }
            } catch (e: Exception) {
                Log.e("PicaUgandan", "ug_catalog failed: ${e.message}")
            }
        }

        // Runs whether or not anything was fetched, so skipFetch = true just redraws from the
        // caches.
        withContext(Dispatchers.Main) {
            loadingBar!!.visibility = View.GONE
            applyUgandanCatalog()
        }
    }

    /**
     * Claims the fetch flag and raises the page number on the main thread before the IO work
     * starts, so a second scroll event cannot request the same page.
     */
    private fun loadNextUgandanSearchPage() {
        if (isFetchingUgandanSearch || !hasMoreUgandanSearchPages || currentUgandanSearchQuery.isEmpty()) return
        isFetchingUgandanSearch = true
        currentUgandanSearchPage++

        scope.launch(Dispatchers.IO) { loadNextUgandanSearchPageTask() }
    }

    /**
     * Appends the next ug_latest page under the "Ugandan Rensavan" header. It does nothing off the
     * Ugandan tab or after an empty page has set hasMorePages to false.
     */
    private fun loadNextUgandanPage() {
        if (isUgandanPaginating || currentCategory != "ugandan" || !hasMorePages) return
        isUgandanPaginating = true

        scope.launch {
            try {
                // The page number is committed only after the fetch returns movies, so a failed
                // page is asked for again on the next scroll.
                val page = currentPage + 1

                val moreMovies = withContext(Dispatchers.IO) {
                    val pageUrl = "${BASE_URL}mobile_proxy_v2.php?action=ug_latest&page=$page"
                    val raw = fetch(pageUrl)
                    val json = JSONObject(raw)
                    val dataObj = json.optJSONObject("data") ?: json
                    val items = dataObj.optJSONArray("items")
                    parseMovieList(items)
                }

                if (moreMovies.isNotEmpty()) {
                    currentPage = page
                    ugandanAdapter.appendMovies("Ugandan Rensavan", moreMovies)
                } else {
                    hasMorePages = false
                }
            } catch (e: Exception) {
                Log.e("PicaUgandan", "Failed to load next Ugandan page: ${e.message}")
            } finally {
                isUgandanPaginating = false
            }
        }
    }

    /**
     * Moves the blocking OkHttp call off the main thread; callers on the main scope can call it
     * directly.
     */
    private suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
        fetchRaw(url)
    }

    /**
     * Blocking request that returns the body text. It serves page-1 and unpaged URLs from
     * memoryCache, throws IOException on a non-2xx status or on a body that does not start with
     * "{", and caches only responses that passed both checks.
     */
    internal suspend fun fetchRaw(url: String): String {
        // Only cache page 1 or non-paginated calls
        if (!url.contains("page=") || url.contains("page=1")) {
            memoryCache[url]?.let { return it }
        }
        val request = Request.Builder().url(url).build()
        val response = client.newCall(request).execute()
        // A missing body becomes "{}", which passes the JSON check and parses as an empty object.
        val bodyStr = response.body?.string() ?: "{}"

        if (!response.isSuccessful) throw IOException("Unexpected code $response")
        // Validate it's actually JSON, not an HTML page
        val trimmed = bodyStr.trimStart()
        // Leading whitespace is allowed, but a top-level JSON array is rejected just like an HTML
        // error page.
        if (!trimmed.startsWith("{")) {
            throw IOException("Invalid JSON response")
        }

        // Only cache page 1 responses
        if (!url.contains("page=") || url.contains("page=1")) {
            memoryCache[url] = bodyStr
        }
        return bodyStr
    }

    /**
     * Drops movies whose genre, title or description mentions any listed term, ignoring case;
     * extractItems applies it only on the movies tab.
     */
    private fun filterDramaAndNollywood(movies: List<Movie>): List<Movie> {
        return movies.filter { m ->
            val g = m.genre
            val t = m.title
            val desc = m.description
            !g.contains("Drama", true) &&
            !g.contains("Nollywood", true) &&
            !g.contains("Nigerian", true) &&
            !g.contains("Yoruba", true) &&
            !t.contains("Nollywood", true) &&
            !t.contains("Nigerian", true) &&
            !t.contains("Yoruba", true) &&
            !desc.contains("Nollywood", true) &&
            !desc.contains("Nigerian", true) &&
            !desc.contains("Yoruba", true)
        }
    }

    /**
     * Returns the first non-empty array found under items, data, list, movies or results, in that
     * order; e.g. an empty "items" with a filled "list" uses "list". Failing that it joins the
     * movies of every entry in "categories", and it returns an empty list when nothing matches.
     */
    internal fun extractItems(data: JSONObject): List<Movie> {
        val keys = listOf("items", "data", "list", "movies", "results")
        for (key in keys) {
            data.optJSONArray(key)?.let { arr ->
                if (arr.length() > 0) {
                    val parsed = parseMovieList(arr)
                    return if (currentCategory == "movies") filterDramaAndNollywood(parsed) else parsed
                }
            }
        }
        // Try categories array
        data.optJSONArray("categories")?.let { cats ->
            val all = mutableListOf<Movie>()
            for (j in 0 until cats.length()) {
                val cat = cats.optJSONObject(j)
                // Within a category the arrays are tried as movies, then items, then list.
                val arr = cat?.optJSONArray("movies") ?: cat?.optJSONArray("items") ?: cat?.optJSONArray("list")
                if (arr != null && arr.length() > 0) all.addAll(parseMovieList(arr))
            }
            if (all.isNotEmpty()) {
                return if (currentCategory == "movies") filterDramaAndNollywood(all) else all
            }
        }
        return emptyList()
    }

    /**
     * "https" also starts with "http", so both schemes pass unchanged; a relative path such as
     * "img/a.jpg" is joined onto BASE_URL, and blank stays blank.
     */
    private fun resolveCoverUrl(raw: String): String =
        when {
            raw.isBlank() -> ""
            raw.startsWith("http") -> raw
            else -> "${BASE_URL}${raw}"
        }

    /**
     * Parses an array into movies, skipping adult titles unless the user allowed them,
     * bracket-tagged foreign-language titles on the featured, movies and series tabs, and entries
     * parseMovie cannot read. A null array yields an empty list.
     */
    internal fun parseMovieList(arr: JSONArray?): List<Movie> {
        if (arr == null) return emptyList()
        // Read once per list; without a context adult items stay hidden, because the default is
        // false.
        val prefs = context?.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val allowAdult = prefs?.getBoolean("pref_allow_adult", false) ?: false
        
        val list = mutableListOf<Movie>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val title = obj.optString("title", "")
            val g = obj.optString("genre", "")
            val isAdult = g.contains("Adult", true) || g.contains("Erotic", true)
            
            // Non-English foreign-language blocking
            var isForeignBlocked = false
            if (listOf("featured", "movies", "series").contains(currentCategory)) {
                // Each [..] group in the title is checked: "Title [Hindi]" is dropped, while
                // "Title [Hindi + English]" is kept because the same group also names English.
                val regex = Regex("\\[([^\\]]+)\\]")
                for (match in regex.findAll(title)) {
                    val bracketContent = match.groupValues[1].lowercase()
                    val nonEngLanguages = listOf("hindi", "russian", "tamil", "telugu", "malayalam", "kannada", "bengali", "spanish", "french", "korean", "japanese", "chinese", "mandarin", "german", "arabic", "urdu", "punjabi", "marathi")
                    if (nonEngLanguages.any { bracketContent.contains(it) }) {
                        if (!bracketContent.contains("english")) {
                            isForeignBlocked = true
                            break
                        }
                    }
                }
            }
            if (isForeignBlocked) continue
            
            if (!allowAdult && isAdult) continue
            // runCatching turns an exception from parseMovie into a skipped item instead of a
            // failed list.
            val movie = runCatching { parseMovie(obj) }.getOrNull() ?: continue
            list.add(movie)
        }
        return list
    }

    /**
     * Builds a Movie from one item, accepting several field names for the same value, and also
     * registers it in GlobalCatalogManager so local search can find it later.
     */
    private fun parseMovie(obj: JSONObject): Movie {
        // Handle cover as string or object with url field
        val rawCoverValue = when (val coverVal = obj.opt("cover")) {
            is JSONObject -> coverVal.optString("url", "")
            is String -> coverVal.takeIf { it.isNotBlank() } ?: ""
            else -> ""
        }
        // Cover sources in order: the "cover" field as object or string, then coverVerticalUrl,
        // coverHorizontalUrl and coverUrl; the first non-blank one is used.
        val rawCover = rawCoverValue.ifBlank { obj.optString("coverVerticalUrl", "").ifBlank { obj.optString("coverHorizontalUrl", "").ifBlank { obj.optString("coverUrl", "") } } }
        val coverUrl = resolveCoverUrl(rawCover)
        val releaseDate = obj.optString("releaseDate", "")
        // "2021-05-03" gives "2021"; a shorter or missing releaseDate falls back to the "year"
        // field.
        val year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else obj.optString("year", "")
        // subjectId falls back to "id", and the one value fills both id and subjectId.
        val subjectId = obj.optString("subjectId", obj.optString("id", ""))
        val movie = Movie(
            id = subjectId,
            title = obj.optString("title", ""),
            coverUrl = coverUrl,
            description = obj.optString("introduction", obj.optString("description", "")),
            year = year,
            rating = obj.optString("imdbRatingValue", obj.optString("score", "")),
            isPremium = obj.optInt("is_premium", 0) == 1,
            isFree = obj.optInt("is_free", 0) == 1 || obj.optString("status", "") == "free",
            isNew = obj.optInt("isNew", 0) == 1,
            vjName = obj.optString("vjname", ""),
            genre = obj.optString("genre", ""),
            subjectId = subjectId,
            isSeries = obj.optInt("subjectType", 0) == 2 || obj.optInt("isSeries", 0) == 1 || obj.optInt("is_series", 0) == 1
        )
        // GlobalCatalogManager.addMovie ignores movies with an empty id.
        GlobalCatalogManager.addMovie(movie)
        return movie
    }

    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Passes the movie fields to the detail screen as separate extras rather than as one object.
     */
    private fun openDetail(movie: Movie) {
        val intent = Intent(requireContext(), MovieDetailActivity::class.java).apply {
            putExtra("movie_id",     movie.id)
            putExtra("movie_title",  movie.title)
            putExtra("movie_cover",  movie.coverUrl)
            putExtra("movie_desc",   movie.description)
            putExtra("movie_year",   movie.year)
            putExtra("movie_rating", movie.rating)
            putExtra("movie_vj",     movie.vjName)
            putExtra("movie_genre",  movie.genre)
            putExtra("movie_premium",movie.isPremium)
            putExtra("movie_series", movie.isSeries)
        }
        startActivity(intent)
    }

    private fun openSeeAll(title: String, url: String, filterKeyword: String? = null) {
        val intent = Intent(requireContext(), SeeAllActivity::class.java).apply {
            putExtra("category_title", title)
            // "...&vjname=Emmy&page=1" becomes "...&vjname=Emmy"; a page parameter right after "?"
            // has no "&" and is kept.
            val cleanUrl = url.replace(Regex("&page=\\d+"), "")
            putExtra("category_url", cleanUrl)
            if (filterKeyword != null) putExtra("filter_keyword", filterKeyword)
            // Drama is excluded for any tabId=2 URL not itself asking for Drama, and for
            // everything opened from the movies tab.
            putExtra("exclude_drama", (url.contains("tabId=2") && !url.contains("genre=Drama", true)) || currentCategory == "movies")
            // Asks the see-all screen for the same bracket-language filtering that parseMovieList
            // applies on these tabs.
            putExtra("filter_brackets", listOf("featured", "movies", "series").contains(currentCategory))
        }
        startActivity(intent)
    }

    /**
     * Needs a saved login token; without one it shows a prompt and sends nothing. The POST runs on
     * IO, and its response status is not read.
     */
    private fun addToList(movie: Movie) {
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("user_token", "") ?: ""
        if (token.isEmpty()) {
            Toast.makeText(ctx, "Please login first", Toast.LENGTH_SHORT).show()
            return
        }
        scope.launch {
            try {
                val body = FormBody.Builder()
                    .add("action", "add_to_list")
                    .add("token", token)
                    .add("movie_id", movie.id)
                    .build()
                val baseUrl = SecurityUtils.getBaseUrl()
                val req = Request.Builder()
                    .url("$baseUrl/mobile_proxy_v2.php")
                    .post(body)
                    .build()
                withContext(Dispatchers.IO) { client.newCall(req).execute() }
                withContext(Dispatchers.Main) {
                    // Shown once execute returns; an exception ends the launch without any
                    // message.
                    Toast.makeText(ctx, "Added to My List", Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {}
        }
    }

    override fun onDestroyView() {
        // Cancelling the scope also cancels every pending fetch and debounce job.
        super.onDestroyView(); scope.cancel()
    }

}

// ---- Fuzzy search helpers ----

fun String.fuzzyContains(query: String): Boolean {
    // Fast exact contains check first
    if (this.contains(query)) return true
    // Only run fuzzy for queries >=4 chars to avoid false positives on small words
    if (query.length < 4) return false
    // Fuzzy matching compares the query with each whitespace-separated word of the text, never
    // with the text as a whole.
    val words = this.split(Regex("\\s+"))
    // Queries of 4 or 5 characters allow one edit, longer ones two: "batmn" matches "batman" at
    // distance 1, and "avengrs" matches "avengers" at distance 1 under a threshold of 2.
    val threshold = if (query.length <= 5) 1 else 2
    return words.any { word ->
        val lenDiff = abs(word.length - query.length)
        // The length check is a cheap filter that skips the Levenshtein computation for words
        // whose lengths already differ by more than the threshold.
        lenDiff <= threshold && levenshtein(word, query) <= threshold
    }
}

/**
 * Edit distance counting insertions, deletions and substitutions with a single row of b.length + 1
 * cells; "movie" vs "movei" gives 2, and an empty a returns b.length.
 */
fun levenshtein(a: String, b: String): Int {
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        // prev holds the diagonal value from the previous row before dp[j] is overwritten; temp
        // saves the old dp[j] to become the next prev.
        var prev = dp[0]
        dp[0] = i
        for (j in 1..b.length) {
            val temp = dp[j]
            dp[j] = minOf(
                dp[j] + 1,
                dp[j - 1] + 1,
                prev + if (a[i - 1] == b[j - 1]) 0 else 1
            )
            prev = temp
        }
    }
    return dp[b.length]
}
