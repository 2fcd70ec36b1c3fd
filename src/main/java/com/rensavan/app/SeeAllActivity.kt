/*
 * Shows one category as a paged, endlessly scrolling list. The category URL from the launching
 * intent is fetched one page at a time with OkHttp on a background dispatcher, and extractItems
 * turns the JSON into Movie objects. The items that pass its filters are appended to
 * SeeAllAdapter. A scroll listener asks for the next page near the end of the list, while
 * isLoading, hasMorePages and currentPage keep requests one at a time and in page order. The first
 * page also picks a hero banner image, and each page's movies with blank descriptions are
 * completed by batched detail requests that refresh only their rows. All coroutines run in one
 * activity scope that is cancelled in onDestroy.
 */
package com.rensavan.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class SeeAllActivity : AppCompatActivity() {
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    /**
     * Both flags come from intent extras in onCreate and are read by extractItems for every page.
     * They drop items locally, so a page can shrink or come back empty.
     */
    private var excludeDrama = false
    private var filterBrackets = false

    private lateinit var heroBanner: ImageView
    private lateinit var shimmerContainer: ShimmerFrameLayout
    private lateinit var paginationLoading: ProgressBar
    private lateinit var rvSeeAll: RecyclerView

    private var categoryTitle: String = ""
    private var categoryUrl: String = ""

    private lateinit var adapter: SeeAllAdapter
    private var moviesList: MutableList<Movie> = mutableListOf()

    /**
     * isLoading is set before a request starts and cleared in the finally block, so only one page
     * request runs at a time. currentPage is the page number for the next request and advances
     * only after a readable response.
     */
    var isLoading = false
    var currentPage = 1
    var hasMorePages = true
    /**
     * Sent as the limit query parameter and also used as the full-page threshold. If the server
     * omits hasMore, 10 raw items mean another page may exist, and 9 or fewer mean the end.
     */
    private val limit = 10
    // Items in the last page as the server sent it, before the local filters.
    private var lastPageSize = 0
    
    val client: OkHttpClient = NetworkModule.client
    /**
     * The Main dispatcher lets results touch views directly. SupervisorJob keeps one failed child,
     * such as a page load or a description batch, from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_all)

        categoryTitle = intent.getStringExtra("category_title") ?: "Category"
        // An empty URL means no request is ever made; see the end of onCreate.
        categoryUrl = intent.getStringExtra("category_url") ?: ""
        excludeDrama = intent.getBooleanExtra("exclude_drama", false)
        filterBrackets = intent.getBooleanExtra("filter_brackets", false)

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // Handle Status Bar (Notch) Padding for the Toolbar
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val statusBarHeight = statusBarInsets.top
            
            val tv = TypedValue()
            theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)
            // The theme's actionBarSize is converted to pixels and added to the status bar inset.
            // For example, a 63 px status bar and a 147 px action bar give a 210 px toolbar with
            // 63 px of top padding.
            val actionBarHeight = TypedValue.complexToDimensionPixelSize(
                tv.data, resources.displayMetrics
            )
            
            // Total Height = StatusBar + ActionBar
            val totalHeight = statusBarHeight + actionBarHeight
            view.layoutParams.height = totalHeight
            
            // Push content down by status bar height
            view.setPadding(view.paddingLeft, statusBarHeight, view.paddingRight, view.paddingBottom)
            // setPadding replaces the top padding rather than adding to it, so repeated inset
            // dispatches do not make it grow.
            view.requestLayout()
            
            // The insets are returned unconsumed, so other views still receive them.
            insets
        }

        collapsingToolbar = findViewById(R.id.collapsingToolbar)
        collapsingToolbar.title = categoryTitle

        heroBanner = findViewById(R.id.hero_banner)
        shimmerContainer = findViewById(R.id.shimmer_view_container)
        paginationLoading = findViewById(R.id.pagination_loading)
        rvSeeAll = findViewById(R.id.rv_see_all)

        val layoutManager = LinearLayoutManager(this)
        rvSeeAll.layoutManager = layoutManager
        // Each tapped movie opens MovieDetailActivity with its fields as extras; streamUrl is not
        // among them.
        adapter = SeeAllAdapter(moviesList) { movie ->
            val intent = Intent(this, MovieDetailActivity::class.java)
            intent.putExtra("movie_id", movie.id)
            intent.putExtra("movie_title", movie.title)
            intent.putExtra("movie_cover", movie.coverUrl)
            intent.putExtra("movie_desc", movie.description)
            intent.putExtra("movie_year", movie.year)
            intent.putExtra("movie_rating", movie.rating)
            intent.putExtra("movie_vj", movie.vjName)
            intent.putExtra("movie_genre", movie.genre)
            intent.putExtra("movie_premium", movie.isPremium)
            intent.putExtra("movie_series", movie.isSeries)
            startActivity(intent)
        }
        // Change animations are switched off so the payload refresh from fetchMissingDescriptions
        // redraws a row in place instead of cross-fading it.
        rvSeeAll.adapter = adapter
        (rvSeeAll.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        rvSeeAll.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls count, and the load fires when the last visible row is
                // within two of the end. For example, with 10 items, the first visible at 5 and 4
                // visible, 9 >= 8 triggers the next page.
                if (dy > 0) { // scrolling down
                    if (!isLoading && hasMorePages) {
                        val visibleItemCount = layoutManager.childCount
                        val totalItemCount = layoutManager.itemCount
                        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                        if (visibleItemCount + firstVisibleItemPosition >= totalItemCount - 2) {
                            loadNextPage()
                        }
                    }
                }
            }
        })

        // Without a URL, paging is closed at once, so the scroll listener never requests anything.
        if (categoryUrl.isNotEmpty()) {
            loadNextPage(isFirstPage = true)
        } else {
            hasMorePages = false
        }
    }

    private fun loadNextPage(isFirstPage: Boolean = false) {
        // The guard is repeated here because calls come both from onCreate and from every
        // qualifying scroll event.
        if (isLoading || !hasMorePages) return
        isLoading = true

        // The first page hides the list behind the shimmer placeholder; later pages only show the
        // bottom spinner.
        if (isFirstPage) {
            shimmerContainer.startShimmer()
            shimmerContainer.visibility = View.VISIBLE
            rvSeeAll.visibility = View.GONE
        } else {
            paginationLoading.visibility = View.VISIBLE
        }

        // A URL that already has a query gets page and limit appended with &, and one without
        // starts them with ?. For page 3 this gives ...&page=3&limit=10 or ...?page=3&limit=10.
        val separator = if (categoryUrl.contains("?")) "&" else "?"
        val pageUrl = "$categoryUrl${separator}page=$currentPage&limit=$limit"

        scope.launch {
            try {
                // The blocking call runs on the IO dispatcher, and a missing body is read as an
                // empty object. A non-2xx status throws into the outer catch, so currentPage stays
                // put and the next scroll asks for the same page.
                val rawBody = withContext(Dispatchers.IO) {
                    val req = Request.Builder().url(pageUrl).build()
                    client.newCall(req).execute().use { res ->
                        if (!res.isSuccessful) throw IOException("HTTP ${res.code}")
                        res.body?.string() ?: "{}"
                    }
                }

                // A body that is not JSON fails this page like a network error, so it is asked again
                val jo = try { JSONObject(rawBody) } catch(e: Exception) {
                    Log.e("SeeAll", "Bad JSON from $pageUrl: ${rawBody.take(200)}")
                    return@launch
                }
                // With no data object, extractItems sees an empty one and sets lastPageSize to 0.
                val dataObj = jo.optJSONObject("data") ?: JSONObject()
                // extractItems must run before the hasMore check below, because that check reads
                // the lastPageSize it sets.
                val extractedItems = extractItems(dataObj)

                // Check if there are more pages
                // If API's data object has hasMore; else a full page as sent, before local filters
                hasMorePages = dataObj.optBoolean("hasMore", lastPageSize >= limit)

                // Hero banner: actor avatarUrl from this page, or intent extra, or first item cover
                val heroBannerUrl = intent.getStringExtra("hero_banner_url")
                    ?.takeIf { it.isNotBlank() }
                // An actor avatar from the response wins over the intent's hero_banner_url; either
                // one makes fallbackHero non-null.
                val actorAvatarUrl = dataObj.optJSONObject("actor")?.optString("avatarUrl").takeIf { !it.isNullOrBlank() }
                val fallbackHero = actorAvatarUrl ?: heroBannerUrl

                // Paging stops only when the server sent nothing and there is no hero image; if a
                // hero URL exists or the local filters emptied the page, paging state is left as
                // set above.
                if (lastPageSize == 0 && fallbackHero.isNullOrEmpty()) {
                    Log.w("SeeAll", "No items returned from $pageUrl. Body: ${rawBody.take(300)}")
                    hasMorePages = false
                } else {
                    if (isFirstPage) {
                        // Try Hero Banner first, else first item cover
                        val firstCover = fallbackHero ?: extractedItems.firstOrNull()?.let { movie ->
                            if (movie.streamUrl.isNotEmpty()) movie.streamUrl else movie.coverUrl
                        } ?: ""
                        // Without a hero URL, the first kept item's backdrop (streamUrl) is used,
                        // then its cover. The destroyed and finishing check is needed because
                        // Glide refuses to start a load for a destroyed activity, and the response
                        // can arrive after the user has left.
                        if (firstCover.isNotEmpty() && !isDestroyed && !isFinishing) {
                            Glide.with(this@SeeAllActivity).load(firstCover).into(heroBanner)
                        }
                    }

                    // The page counter advances for every page read, also one that the local
                    // filters emptied; a failed request leaves it, so the next scroll asks again.
                    currentPage++
                    if (extractedItems.isNotEmpty()) {
                        // Only non-empty filtered pages are appended and unhide the list. On the
                        // first page, the list therefore stays hidden until a page keeps at least
                        // one item.
                        adapter.addMovies(extractedItems)
                        rvSeeAll.visibility = View.VISIBLE
                        fetchMissingDescriptions(extractedItems)
                    }
                }
            } catch (e: Exception) {
                Log.e("SeeAll", "loadNextPage exception: ${e.message}")
            } finally {
                // This runs after success, an early return or a logged exception alike. It clears
                // isLoading and hides whichever loading indicator this call showed.
                isLoading = false
                if (isFirstPage) {
                    shimmerContainer.stopShimmer()
                    shimmerContainer.visibility = View.GONE
                } else {
                    paginationLoading.visibility = View.GONE
                }
            }
        }
    }

    /** Fetches description for movies that have blank description by calling movie detail API */
    private fun fetchMissingDescriptions(items: List<Movie>) {
        // Only movies with a blank description and a non-blank id are fetched, since the id goes
        // into the detail request.
        val missingDesc = items.filter { it.description.isBlank() && it.id.isNotBlank() }
        Log.d("SeeAllDesc", "fetchMissingDescriptions: ${missingDesc.size} items need desc out of ${items.size}")
        if (missingDesc.isEmpty()) return
        val localClient = NetworkModule.client
        // For example, 12 movies missing text become batches of 5, 5 and 2. Each batch's requests
        // run together on IO, and the next batch starts only when every request in the current one
        // has finished.
        scope.launch {
            // Fetch in batches of 5
            missingDesc.chunked(5).forEach { batch ->
                val deferreds = batch.map { movie ->
                    async(Dispatchers.IO) {
                        try {
                            val url = "${SecurityUtils.getBaseUrl()}/mobile_proxy_v2.php?action=detail&subjectId=${movie.id}"
                            Log.d("SeeAllDesc", "Fetching desc for ${movie.title}")
                            val body = localClient.newCall(Request.Builder().url(url).build()).execute()
                                .use { resp -> resp.body?.string() ?: "{}" }
                            val json = JSONObject(body)
                            // A missing code defaults to 1, so only responses that carry code 0
                            // are used.
                            val code = json.optInt("code", 1)
                            if (code == 0) {
                                val dataObj = json.optJSONObject("data") ?: return@async
                                // introduction is preferred and description is read only when
                                // introduction is absent. A blank result leaves the movie
                                // unchanged.
                                val fetchedDesc = dataObj.optString("introduction",
                                    dataObj.optString("description", ""))
                                Log.d("SeeAllDesc", "  -> got desc (${fetchedDesc.length} chars) for ${movie.title}")
                                // This mutates the Movie object itself; the row refresh below
                                // finds it again with indexOf.
                                if (fetchedDesc.isNotBlank()) movie.description = fetchedDesc
                            }
                        } catch (e: Exception) {
                            // A failure is logged for that movie only; the other requests in the
                            // batch still complete.
                            Log.e("SeeAllDesc", "  -> error for ${movie.title}: ${e.message}")
                        }
                    }
                }
                deferreds.awaitAll()
                // Notify adapter on main thread for this batch
                withContext(Dispatchers.Main) {
                    // Rows are refreshed with a payload so the adapter can update just the
                    // description. A movie not found in moviesList (index -1) is skipped.
                    if (!isDestroyed && !isFinishing) {
                        batch.forEach { movie ->
                            if (movie.description.isNotBlank()) {
                                val idx = moviesList.indexOf(movie)
                                if (idx != -1) adapter.notifyItemChanged(idx, "PAYLOAD_DESC")
                            }
                        }
                    }
                }
            }
            Log.d("SeeAllDesc", "All batches done")
        }
    }

    private fun extractItems(dataObj: JSONObject): List<Movie> {
        val items = mutableListOf<Movie>()
        
        // If the user hid adult content, drop adult/erotic genres
        val allowAdult = getSharedPreferences("pica_prefs", MODE_PRIVATE).getBoolean("pref_allow_adult", false)
        
        // The array is looked up under several keys in turn. As a last resort it is taken from the
        // first entry of categories, and only that first category is read.
        val itemsArray = dataObj.optJSONArray("items")
            ?: dataObj.optJSONArray("list")
            ?: dataObj.optJSONArray("movies")
            ?: dataObj.optJSONArray("data")
            ?: dataObj.optJSONArray("results")
            ?: dataObj.let {
                val cat = it.optJSONArray("categories")?.optJSONObject(0)
                cat?.optJSONArray("movies") ?: cat?.optJSONArray("items") ?: cat?.optJSONArray("list")
            }

        // lastPageSize counts the raw array before any filter, which the paging checks in
        // loadNextPage rely on. No array gives 0.
        lastPageSize = itemsArray?.length() ?: 0
        if (itemsArray != null) {
            for (i in 0 until itemsArray.length()) {
                // Entries that are not JSON objects are skipped.
                val item = itemsArray.optJSONObject(i) ?: continue
                val title = item.optString("title", "")
                
                val genreVal = item.optString("genre", "")
                val isAdultMovie = genreVal.contains("Adult", ignoreCase = true) || genreVal.contains("Erotic", ignoreCase = true)
                
                // Brackets filter: drop titles tagged with a non-English language
                // If bracket exists but is NOT English (and not empty)
                val bMatch = Regex("\\[([^\\]]+)\\]").findAll(title)
                // Each bracketed tag in the title is lowercased and checked. For example, [Hindi]
                // marks the title as foreign, while [Hindi English] does not, because a tag that
                // also mentions english is kept.
                var hasForeignLang = false
                for (bm in bMatch) {
                    val lang = bm.groupValues[1].lowercase()
                    if (listOf("hindi", "russian", "tamil", "telugu", "malayalam", "kannada", "bengali", "spanish", "french", "korean", "japanese", "chinese", "mandarin", "german", "arabic", "urdu", "punjabi", "marathi").any { lang.contains(it) } && !lang.contains("english")) {
                        hasForeignLang = true
                        break
                    }
                }
                // Items are dropped before a Movie is built, so a filtered page can return fewer
                // items than lastPageSize, down to none.
                if (filterBrackets && hasForeignLang) continue

                // Global Adult Filter
                if (!allowAdult && isAdultMovie) continue

                // optString uses its fallback only when the first key is missing, so subjectId
                // wins over id.
                val id = item.optString("subjectId", item.optString("id", ""))
                val desc = item.optString("introduction", item.optString("description", ""))
                
                // Search/SeeAll filter for Nollywood / Drama
                if (excludeDrama && (genreVal.contains("Drama", ignoreCase = true) || title.contains("Nollywood", ignoreCase = true) || title.contains("Nigerian", ignoreCase = true) || desc.contains("Nollywood", ignoreCase = true) || desc.contains("Nigerian", ignoreCase = true))) continue

                // Cover may be an object with a url or a plain string; otherwise fall back to the cover URL fields
                val coverField = item.opt("cover")
                val coverObjUrl = when (coverField) {
                    is JSONObject -> coverField.optString("url", "")
                    is String -> if (coverField.isNotBlank()) coverField else ""
                    else -> ""
                }
                // The first non-blank of cover, coverVerticalUrl, coverHorizontalUrl and coverUrl
                // is used. A relative path is joined to the base URL with one slash, so /img/a.jpg
                // and img/a.jpg both become base plus /img/a.jpg.
                val cover = coverObjUrl.ifBlank {
                    item.optString("coverVerticalUrl", "")
                        .ifBlank { item.optString("coverHorizontalUrl", "") }
                        .ifBlank { item.optString("coverUrl", "") }
                }.let { u -> if (u.isNotBlank() && !u.startsWith("http")) "${if (u.startsWith("/")) SecurityUtils.getBaseUrl() else "${SecurityUtils.getBaseUrl()}/"}$u" else u }

                // Backdrop comes as an object with a url
                val backdropObj = item.optJSONObject("backdrop")
                var backdropUrl = backdropObj?.optString("url") ?: ""
                // Relative paths are joined as for the cover. The backdrop ends up in streamUrl,
                // which the first page's hero banner may use.
                if (backdropUrl.isNotBlank() && !backdropUrl.startsWith("http")) backdropUrl = "${if (backdropUrl.startsWith("/")) SecurityUtils.getBaseUrl() else "${SecurityUtils.getBaseUrl()}/"}$backdropUrl"
                
                val rating = item.optString("imdbRatingValue", item.optString("score", ""))
                
                val releaseDate = item.optString("releaseDate", "")
                // A releaseDate of 2019-05-01 gives 2019; anything shorter than four characters
                // falls back to the year field.
                val year = if (releaseDate.length >= 4) releaseDate.substring(0, 4) else item.optString("year", "")    
                val isPremium = item.optInt("is_premium", 0) == 1
                // An item counts as free if either is_free is 1 or its status is the string free.
                val isFree = item.optInt("is_free", 0) == 1 || item.optString("status", "") == "free"
                val vjName = item.optString("vjname", "")
                // A title counts as a series if subjectType is 2 or either series flag is 1.
                val isSeries = item.optInt("subjectType", 0) == 2 || item.optInt("isSeries", 0) == 1 || item.optInt("is_series", 0) == 1

                items.add(Movie(
                    id = id, title = title, coverUrl = cover, description = desc,
                    year = year, rating = rating, isPremium = isPremium,
                    isFree = isFree, vjName = vjName, streamUrl = backdropUrl, genre = genreVal, isSeries = isSeries
                ))
            }
            // Strict local title filter for specific search variations
            val strictFilterKw = intent.getStringExtra("filter_keyword")
            // filter_keyword applies after all the other filters, and only when the response had
            // an item array. It keeps titles that contain it as a case-insensitive substring.
            if (strictFilterKw != null) {
                return items.filter { item -> item.title.contains(strictFilterKw, ignoreCase = true) }
            }
        }
        return items
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope cancels any page load or description batch still in flight.
        scope.cancel()
    }
}
