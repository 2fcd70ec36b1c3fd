/*
 * Holds a flat list of UgandanItem rows for a RecyclerView and turns each row into either a grid
 * cell or a full-width row. The add methods only append to the end and report the inserted range,
 * and clear empties the whole list, so rows are built up by the caller in display order. Header,
 * Carousel and Categories rows share one row holder that shows a title, a See all button and a
 * horizontal child list, each hidden when its value is null. Carousel and Categories rows get a
 * new MovieAdapter or FilterAdapter on every bind, and clicks are passed back through the three
 * constructor callbacks.
 */
package com.rensavan.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The Ugandan listing: VJ filter chips, titled carousels with See all, section headers and grid
 * cells, one [UgandanItem] per row. Headers and carousels are TYPE_SECTION rows and the chips a
 * TYPE_CATEGORY row, both full width; movies are single grid cells.
 */
class UgandanAdapter(
    private val onMovieClick: (Movie) -> Unit,
    private val onSeeAllClick: (String, String) -> Unit,
    private val onFilterClick: (String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Only TYPE_MOVIE has its own layout; TYPE_SECTION and TYPE_CATEGORY both inflate
     * item_home_section.
     */
    companion object {
        const val TYPE_SECTION = 0
        const val TYPE_CATEGORY = 1
        const val TYPE_MOVIE = 2
    }

    /**
     * Changed only through add and clear, and each of them notifies the RecyclerView right after
     * changing the list, which keeps positions in step with it.
     */
    private val items = mutableListOf<UgandanItem>()
    /**
     * Returns the backing list itself, typed read-only, so a caller holding it sees later
     * additions.
     */
    val currentList: List<UgandanItem> get() = items

    // A position outside the list (the hero row ahead of it in the ConcatAdapter) counts as a
    // full-width section.
    override fun getItemViewType(position: Int): Int = when (items.getOrNull(position)) {
        is UgandanItem.Categories -> TYPE_CATEGORY
        is UgandanItem.MovieItem -> TYPE_MOVIE
        else -> TYPE_SECTION
    }

    override fun getItemCount(): Int = items.size

    /**
     * Every view type except TYPE_MOVIE gets a RowViewHolder, so the out-of-range TYPE_SECTION
     * case still gets a full-width row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_MOVIE) MovieViewHolder(inflater.inflate(R.layout.item_movie_grid, parent, false))
        else RowViewHolder(inflater.inflate(R.layout.item_home_section, parent, false))
    }

    /**
     * The casts hold because getItemViewType gives Header and Carousel TYPE_SECTION, Categories
     * TYPE_CATEGORY and MovieItem TYPE_MOVIE, which match the holders made in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is UgandanItem.Header -> (holder as RowViewHolder).bind(item.title, null, null)
            is UgandanItem.Carousel -> (holder as RowViewHolder).bind(item.title, item.url,
                MovieAdapter(item.movies.toMutableList(), false, onMovieClick))
            is UgandanItem.Categories -> (holder as RowViewHolder).bind(null, null,
                FilterAdapter(item.categories, 0) { vj -> onFilterClick(vj) })
            is UgandanItem.MovieItem -> (holder as MovieViewHolder).bind(item.movie)
        }
    }

    /**
     * A full refresh is reported because every position is removed at once.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /** A title row naming what the list below shows, e.g. "Search: junior". */
    fun addHeader(title: String) = add(listOf(UgandanItem.Header(title)))

    fun addCategories(categories: List<String>) = add(listOf(UgandanItem.Categories(categories)))

    /**
     * An empty movie list adds no row, so no carousel appears with only a title and an empty
     * strip.
     */
    fun addCarousel(title: String, url: String, movies: List<Movie>) {
        if (movies.isNotEmpty()) add(listOf(UgandanItem.Carousel(title, url, movies)))
    }

    /**
     * The header and one cell per movie go in as a single inserted range.
     */
    fun addSection(title: String, movies: List<Movie>) =
        add(listOf(UgandanItem.Header(title)) + movies.map { UgandanItem.MovieItem(it) })

    fun addMovies(movies: List<Movie>) = add(movies.map { UgandanItem.MovieItem(it) })

    /** Grid cells under the header [title], which is added on the first call only. */
    fun appendMovies(title: String, movies: List<Movie>) {
        // Searches the whole list for a Header with the same title. A second call with "Latest"
        // therefore adds only cells, even when other rows now sit between the first batch and the
        // new one.
        val header = if (items.none { it is UgandanItem.Header && it.title == title }) listOf(UgandanItem.Header(title)) else emptyList()
        add(header + movies.map { UgandanItem.MovieItem(it) })
    }

    /**
     * True after any add, even when only a header or a categories row was added.
     */
    fun hasData(): Boolean = items.isNotEmpty()

    /**
     * With 5 rows already present, adding 3 rows reports an insert of 3 items starting at position
     * 5. An empty list of rows reports a count of 0.
     */
    private fun add(rows: List<UgandanItem>) {
        val start = items.size
        items.addAll(rows)
        notifyItemRangeInserted(start, rows.size)
    }

    inner class RowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.section_title)
        private val row: RecyclerView = itemView.findViewById(R.id.rv_section_row)
        private val btnSeeAll: TextView = itemView.findViewById(R.id.btn_see_all)

        /**
         * A Header passes only text, which shows the title alone. Categories passes only an
         * adapter, which shows the chip strip alone. Only a Carousel passes all three values, and
         * only then is See all visible.
         */
        fun bind(text: String?, seeAllUrl: String?, rowAdapter: RecyclerView.Adapter<*>?) {
            title.text = text
            title.visibility = if (text == null) View.GONE else View.VISIBLE
            btnSeeAll.visibility = if (seeAllUrl == null) View.GONE else View.VISIBLE
            // The listener is replaced on every bind and uses this bind's text and url, so a
            // recycled holder never reports a previous carousel's values.
            btnSeeAll.setOnClickListener { if (text != null && seeAllUrl != null) onSeeAllClick(text, seeAllUrl) }
            row.visibility = if (rowAdapter == null) View.GONE else View.VISIBLE
            // A new horizontal layout manager is set on each bind, replacing whatever the recycled
            // holder had before.
            row.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            row.adapter = rowAdapter
        }
    }

    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: ImageView = itemView.findViewById(R.id.card_poster)
        private val title: TextView = itemView.findViewById(R.id.card_title)
        /**
         * This view is nullable because the lookup can return null when the layout has no such id.
         * The safe call below then skips it.
         */
        private val premiumLock: ImageView? = itemView.findViewById(R.id.iv_premium_lock)

        fun bind(movie: Movie) {
            title.text = movie.title
            // Same rule as MovieAdapter: a title with a VJ is locked unless the plan is "active".
            val prefs = itemView.context.getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
            // A missing status counts as "inactive", so VJ titles show the lock until the stored
            // value is exactly "active".
            val active = prefs.getString("subscription_status", "inactive") == "active"
            // A vjName of the literal text "null" is treated like a blank name, so no lock is
            // shown.
            premiumLock?.visibility = if (movie.vjName.isNotBlank() && movie.vjName != "null" && !active) View.VISIBLE else View.GONE
            itemView.setOnClickListener { onMovieClick(movie) }
            poster.loadThumbnail(movie.id, movie.coverUrl)
        }
    }
}
