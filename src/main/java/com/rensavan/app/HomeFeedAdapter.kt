/*
 * Drives a home feed RecyclerView in which position 0 is always a hero carousel, position 1 is a
 * category row whenever categories exist, and every later position maps onto the items list. Each
 * position-to-index step subtracts the same offset (1 without categories, 2 with), so
 * getItemViewType, onBindViewHolder and every notify call in the update methods must read the same
 * categoryList. Section items become horizontal MovieAdapter rows sharing one view pool, and
 * GridMovie items become single cards. Callers fill the feed through updateHero, setCategories,
 * addSection, appendMoviesToLastSection and appendEndMessage, and clear empties all of it at once.
 */
package com.rensavan.app

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HomeFeedAdapter(
    private val onMovieClick: (Movie) -> Unit,
    private val onWatchClick: (Movie) -> Unit,
    private val onListClick: (Movie) -> Unit,
    private val onSeeAllClick: (String, String, String?) -> Unit, // Title, URL, FilterKeyword
    private val onHeroChange: (String) -> Unit = {}, // Callback when hero title changes
    private val onCategoryClick: ((String) -> Unit)? = null // Callback when a category chip is clicked
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // View type ids returned by getItemViewType and switched on in onCreateViewHolder.
    companion object {
        const val TYPE_HERO = 0
        const val TYPE_SECTION = 1
        const val TYPE_CATEGORIES = 2
        const val TYPE_GRID_MOVIE = 3
        /**
         * Title that marks the closing row; appendEndMessage compares against it to avoid adding
         * that row twice.
         */
        const val END_MESSAGE = "You've reached the end"
    }

    // Pages shown by the hero pager; when empty the hero row still occupies position 0 but is
    // collapsed.
    private var heroMovies: List<Movie> = emptyList()
    // Feed rows after the header rows; an entry's adapter position is its index plus 1, or plus 2
    // when categoryList is non-empty.
    private val items = mutableListOf<FeedItem>()
    // A non-empty list adds one row at position 1 and shifts every item position down by one.
    private var categoryList: List<String> = emptyList()

    // Shared pool so ViewHolders are reused across section rows
    private val sharedPool = RecyclerView.RecycledViewPool()

    // True for every row except grid cells, so a span lookup can let only GridMovie cells share a
    // line.
    fun isFullSpan(position: Int): Boolean {
        return getItemViewType(position) != TYPE_GRID_MOVIE
    }

    // A Section with no movies is bound as a title-only row, which is how grid headers and the end
    // message are shown.
    sealed class FeedItem {
        data class Section(val title: String, val url: String, val movies: List<Movie>, val filterKeyword: String? = null) : FeedItem()
        data class GridMovie(val movie: Movie) : FeedItem()
    }

    // With categories and 3 items the count is 1 + 1 + 3 = 5; with no data at all it is still 1
    // for the hero.
    override fun getItemCount(): Int {
        // Hero (1) + Categories (if any, 1) + Items
        val catCount = if (categoryList.isNotEmpty()) 1 else 0
        return 1 + catCount + items.size
    }

    // With categories set, position 4 reads items[2]; without them it would read items[3].
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return TYPE_HERO
        if (categoryList.isNotEmpty() && position == 1) return TYPE_CATEGORIES
        val sectionIndex = if (categoryList.isEmpty()) position - 1 else position - 2
        return when (items[sectionIndex]) {
            is FeedItem.GridMovie -> TYPE_GRID_MOVIE
            else -> TYPE_SECTION
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        return when (viewType) {
            TYPE_HERO -> HeroViewHolder(inflater.inflate(R.layout.item_home_hero, parent, false))
            // The category row reuses the section layout and holder, so onBindViewHolder must tell
            // the two apart by position.
            TYPE_CATEGORIES -> SectionViewHolder(inflater.inflate(R.layout.item_home_section, parent, false))
            TYPE_GRID_MOVIE -> GridMovieViewHolder(inflater.inflate(R.layout.item_movie_card, parent, false))
            else -> SectionViewHolder(inflater.inflate(R.layout.item_home_section, parent, false))
        }
    }

    // The casts below rely on the view type chosen by getItemViewType for the same position, so
    // items must not change between the notify and the bind.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is HeroViewHolder -> bindHero(holder)
            is SectionViewHolder -> {
                if (categoryList.isNotEmpty() && position == 1) {
                    bindCategories(holder)
                } else {
                    val idx = if (categoryList.isEmpty()) position - 1 else position - 2
                    val section = items[idx] as FeedItem.Section
                    bindSection(holder, section)
                }
            }
            is GridMovieViewHolder -> {
                val offset = if (categoryList.isEmpty()) 1 else 2
                val gridItem = items[position - offset] as FeedItem.GridMovie
                bindGridMovie(holder, gridItem.movie)
            }
        }
    }

    // Each payload is the movie list that appendMoviesToLastSection passes to notifyItemChanged,
    // and several pending payloads are appended in order.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Movies appended to a shown row go into its own adapter, which keeps the row's scroll
        // position; any other bind builds the row afresh.
        val rowAdapter = (holder as? SectionViewHolder)?.rvRow?.takeIf { it.visibility == View.VISIBLE }?.adapter as? MovieAdapter
        // A hidden row or one without a MovieAdapter falls through to a full bind, which rebuilds
        // from the Section copy that already holds every movie.
        if (payloads.isNotEmpty() && rowAdapter != null) {
            payloads.forEach { rowAdapter.appendMovies((it as List<*>).filterIsInstance<Movie>()) }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    private fun bindHero(holder: HeroViewHolder) {
        // Cancel any existing auto-scroll
        holder.scrollJob?.cancel()
        
        // Zero-size layout params collapse the row so the feed starts with the next row while
        // position 0 is kept.
        if (heroMovies.isEmpty()) {
            holder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
            holder.itemView.visibility = View.GONE
            return
        } else {
            holder.itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            holder.itemView.visibility = View.VISIBLE
        }
        
        val indicatorContainer = holder.itemView.findViewById<LinearLayout>(R.id.hero_dots_container)
        
        // A pager that already has an adapter marks a holder bound before, so the pager, dots and
        // callback are built once per holder.
        if (holder.viewPager.adapter == null) {
            // FIRST BIND: Create ViewPager2 with items
            holder.viewPager.adapter = HeroPagerAdapter(heroMovies, onWatchClick, onListClick, onMovieClick)
            holder.viewPager.offscreenPageLimit = 1
            
            indicatorContainer.removeAllViews()
            // One dot per hero movie; onPageSelected tints the dot whose index matches the shown
            // movie.
            repeat(heroMovies.size) {
                val dot = ImageView(indicatorContainer.context).apply {
                    setImageDrawable(ContextCompat.getDrawable(indicatorContainer.context, R.drawable.bg_avatar_circle))
                    layoutParams = LinearLayout.LayoutParams(16, 16).apply { setMargins(8, 0, 8, 0) }
                    imageTintList = ColorStateList.valueOf(Color.parseColor("#4DFFFFFF"))
                }
                indicatorContainer.addView(dot)
            }

            val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    if (heroMovies.isEmpty()) return
                    // The pager counts virtual pages, so the modulo picks the movie; with 5
                    // movies, page 12 shows heroMovies[2].
                    val actualPosition = position % heroMovies.size
                    val movie = heroMovies[actualPosition]
                    holder.title.text = movie.title
                    onHeroChange(movie.title)
                    // Missing year or genre fall back to fixed text, and only the first
                    // comma-separated genre is shown.
                    val year = if (movie.year.isNotEmpty()) movie.year else "2024"
                    val genre = if (movie.genre.isNotEmpty()) movie.genre.split(",").firstOrNull() ?: "Entertainment" else "Entertainment"
                    holder.subtitle.text = "$year | $genre"

                    holder.btnWatch.setOnClickListener { onWatchClick(movie) }

                    // Crash-safe mini-poster: only load if context is valid
                    val miniPoster = holder.miniPoster
                    if (miniPoster != null && !miniPoster.context.isDestroyed()) {
                        try {
                            Glide.with(miniPoster.context.applicationContext)
                                .load(movie.coverUrl)
                                .into(miniPoster)
                        } catch (e: Throwable) {
                            // Ignore
                        }
                    }

                    for (i in 0 until indicatorContainer.childCount) {
                        val dot = indicatorContainer.getChildAt(i) as ImageView
                        val color = if (i == actualPosition) Color.parseColor("#00E5FF") else Color.parseColor("#4DFFFFFF")
                        dot.imageTintList = ColorStateList.valueOf(color)
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {
                    // The auto-scroll loop reads this flag and skips its step while the user
                    // drags.
                    holder.isUserScrolling = (state == ViewPager2.SCROLL_STATE_DRAGGING)
                }
            }
            holder.viewPager.registerOnPageChangeCallback(pageChangeCallback)
            holder.pageCallback = pageChangeCallback
            // Starts near the middle of the Int range, rounded down to a multiple of the list size
            // so the first page is movie 0; with 5 movies, 1073741823 drops by 3 to 1073741820.
            // The early return for an empty list keeps the divisor above zero.
            val middlePosition = (Int.MAX_VALUE / 2) - (Int.MAX_VALUE / 2 % heroMovies.size)
            holder.viewPager.setCurrentItem(middlePosition, false)
        } else {
            // REBIND: Just update data, don't recreate
            val adapter = holder.viewPager.adapter as HeroPagerAdapter
            adapter.updateMovies(heroMovies)
            
            // Re-apply the current item after the data update; the same item fires no callback,
            // so the title, button and dots are brought to the new list here.
            holder.viewPager.post {
                val currentItem = holder.viewPager.currentItem
                holder.viewPager.setCurrentItem(currentItem, false)
                holder.viewPager.requestTransform()
                holder.pageCallback?.onPageSelected(currentItem)
            }
        }

        // Start auto-scroll only when there's more than 1 hero item; pages advance while not user scrolling
        if (heroMovies.size > 1) {
            // The job is not tied to any lifecycle. It stops on rebind, on recycle, once the
            // screen's activity is destroyed, or on cancellation through scrollJob. It advances one
            // page every 4 seconds while the hero is on screen, and the huge virtual page range
            // keeps it from running off the end.
            holder.scrollJob = CoroutineScope(Dispatchers.Main).launch {
                // The loop ends once the hero's context reports destroyed, besides on
                // cancellation.
                while (isActive && !holder.itemView.context.isDestroyed()) {
                    delay(4000)
                    // Being detached from the window skips a step without ending the loop, so a
                    // hero held in the cache resumes when reattached.
                    if (!holder.isUserScrolling && holder.itemView.isAttachedToWindow && !holder.itemView.context.isDestroyed()) {
                        try {
                            holder.viewPager.setCurrentItem(holder.viewPager.currentItem + 1, true)
                        } catch (e: Throwable) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Stops the auto-scroll loop once the hero goes to the pool, and the next bind starts it
        // again. A hero only off screen is kept in the cache and may come back unbound, so its
        // loop just skips its steps while detached.
        if (holder is HeroViewHolder) holder.scrollJob?.cancel()
    }

    private fun bindSection(holder: SectionViewHolder, section: FeedItem.Section) {
        holder.sectionTitle.text = section.title
        
        // Grid headers and the end message take this path and show only their title.
        if (section.movies.isEmpty()) {
            holder.btnSeeAll.visibility = View.GONE
            holder.rvRow.visibility = View.GONE
            return
        }

        holder.btnSeeAll.visibility = View.VISIBLE
        holder.rvRow.visibility = View.VISIBLE

        holder.btnSeeAll.setOnClickListener { 
            onSeeAllClick(section.title, section.url, section.filterKeyword) 
        }
        
        // Remove stale decorations left over from a recycled row
        while (holder.rvRow.itemDecorationCount > 0) holder.rvRow.removeItemDecorationAt(0)
        
        // Every section row draws its cards from the adapter-wide pool instead of each keeping its
        // own.
        holder.rvRow.setRecycledViewPool(sharedPool)
        holder.rvRow.setItemViewCacheSize(4)
        // The list is copied, so rows appended into this adapter by the payload path leave the
        // Section's own list as it was.
        val sectionAdapter = MovieAdapter(section.movies.toMutableList(), false, onMovieClick)
        // A new layout manager on each full bind starts the row scrolled to its first card, which
        // is why appends go through the payload path.
        holder.rvRow.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        
        holder.rvRow.adapter = sectionAdapter
    }

    // Rebuilds the category chips from categoryList on every bind; a chip click is ignored when no
    // onCategoryClick was given.
    private fun bindCategories(holder: SectionViewHolder) {
        holder.sectionTitle.text = "Categories"
        holder.btnSeeAll.visibility = View.GONE
        
        holder.rvRow.layoutManager = LinearLayoutManager(holder.itemView.context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = CategoryAdapter(categoryList) { category ->
            onCategoryClick?.invoke(category)
        }
        holder.rvRow.adapter = adapter
    }


    private fun bindGridMovie(holder: GridMovieViewHolder, movie: Movie) {
        holder.title.text = movie.title

        // Crash-safe image loading; skip binding entirely if the context is gone
        val context = holder.poster.context
        // Returning here also skips the badges, rating and click listener, leaving whatever the
        // recycled view last showed.
        if (context.isDestroyed()) return
        try {
            Glide.with(context.applicationContext)
                .load(movie.coverUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.bg_panel_card)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(holder.poster)
        } catch (e: Throwable) {
            // Ignore
        }

        // Badges
        if (movie.isPremium) {
            // Premium takes priority, so a movie that is both premium and new shows only the
            // premium badge.
            holder.badgePremium?.visibility = View.VISIBLE
            holder.badgeNew?.visibility = View.GONE
        } else if (movie.isNew) {
            holder.badgeNew?.visibility = View.VISIBLE
            holder.badgePremium?.visibility = View.GONE
        } else {
            holder.badgePremium?.visibility = View.GONE
            holder.badgeNew?.visibility = View.GONE
        }

        // Rating
        holder.rating?.let {
            // Blank, "0" and "0.0" ratings are treated as no rating and hide the view.
            if (movie.rating.isNotBlank() && movie.rating != "0" && movie.rating != "0.0") {
                it.text = movie.rating
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        // Click with press animation
        holder.itemView.setOnClickListener { view ->
            view.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).withEndAction {
                view.animate().scaleX(1f).scaleY(1f).setDuration(80).start()
                // The click callback runs when the 80 ms shrink ends, while the scale-back
                // animation starts.
                onMovieClick(movie)
            }.start()
        }
    }

    // Only position 0 is re-bound, so an existing pager takes the rebind path and keeps its page.
    fun updateHero(movies: List<Movie>) {
        heroMovies = movies
        notifyItemChanged(0)
    }

    // Position 1 is inserted on the change from empty to non-empty, removed on the change back,
    // and re-bound otherwise.
    fun setCategories(cats: List<String>) {
        // wasEmpty is read before the swap, so the notify reflects the change in row count; items
        // already shown move down by one on insertion.
        val wasEmpty = categoryList.isEmpty()
        categoryList = cats
        if (wasEmpty && categoryList.isNotEmpty()) {
            notifyItemInserted(1)
        } else if (categoryList.isNotEmpty()) {
            notifyItemChanged(1)
        } else if (!wasEmpty) {
            notifyItemRemoved(1)
        }
    }

    fun addSection(title: String, url: String, movies: List<Movie>, isGridMode: Boolean = false, filterKeyword: String? = null) {
        // An empty list adds nothing, not even a grid-mode header.
        if (movies.isEmpty()) return
        
        val insertPos = items.size
        // Grid mode stores an optional title-only Section and then one GridMovie per movie, so the
        // host can lay the cards out in a grid.
        if (isGridMode) {
            if (title.isNotEmpty()) {
                items.add(FeedItem.Section(title, url, emptyList(), filterKeyword))
            }
            movies.forEach { items.add(FeedItem.GridMovie(it)) }
            
            // Only notify for the newly added items
            val startPos = insertPos + (if (categoryList.isNotEmpty()) 2 else 1)
            val count = movies.size + (if (title.isNotEmpty()) 1 else 0)
            notifyItemRangeInserted(startPos, count)
        } else {
            items.add(FeedItem.Section(title, url, movies, filterKeyword))
            notifyItemInserted(insertPos + (if (categoryList.isNotEmpty()) 2 else 1))
        }
    }

    // Grid feeds grow by new grid cells inserted at the end. Row feeds grow by replacing the last
    // Section with a copy that holds the longer list and passing the new movies to that one row.
    fun appendMoviesToLastSection(movies: List<Movie>) {
        // Without categories and with 10 items, 3 new grid movies are inserted at position 11 with
        // a count of 3.
        if (movies.isEmpty() || items.isEmpty()) return
        val lastIndex = items.size - 1
        val lastItem = items[lastIndex]
        val insertPos = items.size
        
        when (lastItem) {
            is FeedItem.GridMovie -> {
                movies.forEach { items.add(FeedItem.GridMovie(it)) }
                notifyItemRangeInserted(insertPos + (if (categoryList.isEmpty()) 1 else 2), movies.size)
            }
            is FeedItem.Section -> {
                val updatedMovies = lastItem.movies.toMutableList().apply { addAll(movies) }
                items[lastIndex] = lastItem.copy(movies = updatedMovies)
                val adapterOffset = if (categoryList.isEmpty()) 1 else 2
                // The new movies alone go as the payload so the shown row can append them without
                // a rebuild.
                notifyItemChanged(lastIndex + adapterOffset, movies)
            }
        }
    }

    // Closes the feed with a title-only row; bindSection hides the row and See all of a Section
    // without movies. A second call while that row is last adds nothing.
    fun appendEndMessage() {
        if ((items.lastOrNull() as? FeedItem.Section)?.title == END_MESSAGE) return
        items.add(FeedItem.Section(END_MESSAGE, "", emptyList()))
        notifyItemInserted(items.size - 1 + (if (categoryList.isNotEmpty()) 2 else 1))
    }

    // Every row count changes at once here, so a full data-set change is reported instead of
    // ranged notifies.
    fun clear() {
        items.clear()
        categoryList = emptyList()
        heroMovies = emptyList()
        notifyDataSetChanged()
    }

    // Categories are not counted, so a feed holding only categories reports no data.
    fun hasData(): Boolean = items.isNotEmpty() || heroMovies.isNotEmpty()

    // Besides its views, it keeps the auto-scroll job, the drag flag and the registered page
    // callback, so rebinds and recycling can reach them.
    inner class HeroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewPager: ViewPager2 = itemView.findViewById(R.id.hero_view_pager)
        val title: TextView = itemView.findViewById(R.id.hero_title)

        val subtitle: TextView = itemView.findViewById(R.id.hero_subtitle)
        val btnWatch: View = itemView.findViewById(R.id.hero_btn_watch)
        // Nullable because the layout may lack this view; the page callback checks for null before
        // loading.
        val miniPoster: ImageView? = itemView.findViewById(R.id.hero_mini_poster)

        var isUserScrolling: Boolean = false
        var scrollJob: Job? = null
        // Kept so a rebind can call onPageSelected directly when the current page does not change.
        var pageCallback: ViewPager2.OnPageChangeCallback? = null
    }

    inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val sectionTitle: TextView = itemView.findViewById(R.id.section_title)
        val rvRow: RecyclerView = itemView.findViewById(R.id.rv_section_row)
        val btnSeeAll: TextView = itemView.findViewById(R.id.btn_see_all)
    }

    inner class GridMovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.card_poster)
        val title: TextView = itemView.findViewById(R.id.card_title)
        /**
         * These views may be absent from the card layout, so bindGridMovie reaches them only
         * through safe calls.
         */
        val badgePremium: TextView? = itemView.findViewById(R.id.badge_premium)
        val badgeNew: TextView? = itemView.findViewById(R.id.badge_new)
        val rating: TextView? = itemView.findViewById(R.id.card_rating)
    }
}
