/*
 * Shows movies as a horizontally paged hero carousel that appears endless: it reports a huge item
 * count and maps each adapter position back into the real list with a modulo. Each page loads its
 * poster through Glide and sends taps to caller-supplied callbacks. The movie list can be swapped
 * at any time with updateMovies, which redraws every page.
 */
package com.rensavan.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class HeroPagerAdapter(
    private var movies: List<Movie>,
    private val onWatchClick: (Movie) -> Unit,
    private val onListClick: (Movie) -> Unit,
    private val onItemClick: (Movie) -> Unit = onWatchClick,
) : RecyclerView.Adapter<HeroPagerAdapter.HeroPageViewHolder>() {

    /**
     * Holds only the poster view; the list button is looked up on each bind instead.
     */
    inner class HeroPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.hero_poster)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HeroPageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_hero_page, parent, false)
        return HeroPageViewHolder(view)
    }

    /**
     * Position 7 with 3 movies binds movies[1]; an empty list binds nothing.
     */
    override fun onBindViewHolder(holder: HeroPageViewHolder, position: Int) {
        if (movies.isEmpty()) return
        val actualPos = position % movies.size
        val movie = movies[actualPos]

        val context = holder.poster.context
        if (context.isDestroyed()) return

        // Glide is bound to the application context, so the load is not tied to the hosting
        // activity's lifecycle; any exception from the request is dropped and the page keeps its
        // previous image.
        try {
            // Load poster with a cross-fade animation
            Glide.with(context.applicationContext)
                .load(movie.coverUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .centerCrop()
                .into(holder.poster)
        } catch (e: Throwable) {
            // ignore
        }

        // Both the whole page and the poster send taps to onItemClick, which is onWatchClick
        // unless the caller passes its own.
        holder.itemView.setOnClickListener {
            onItemClick(movie)
        }

        holder.poster.setOnClickListener {
            onItemClick(movie)
        }
        // The list button is optional in the layout; the safe call skips wiring when it is absent.
        holder.itemView.findViewById<View>(R.id.hero_btn_list)?.setOnClickListener { onListClick(movie) }
    }

    override fun getItemCount(): Int {
        // Int.MAX_VALUE makes the pager effectively endless, and onBindViewHolder folds every
        // position back into range.
        return if (movies.isEmpty()) 0 else Int.MAX_VALUE
    }

    fun updateMovies(newMovies: List<Movie>) {
        this.movies = newMovies
        notifyDataSetChanged()
    }
}
