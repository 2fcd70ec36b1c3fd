/*
 * Binds a list of Movie items to RecyclerView cards, either in a grid layout or a horizontal
 * strip, chosen by isGridMode as view type 1 or 0. onCreateViewHolder inflates the matching layout
 * and sizes strip cards to the screen. onBindViewHolder fills the title, poster, badges, rating,
 * type icon, lock and progress from each Movie and wires click handlers. updateMovies replaces the
 * list, appendMovies grows it and clearMovies empties it, and each one notifies the view.
 */
package com.rensavan.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The adapter works on this list directly, so until updateMovies replaces it, clearMovies and
 * appendMovies change the list the caller passed in.
 */
class MovieAdapter(
    private var movies: MutableList<Movie> = ArrayList(),
    var isGridMode: Boolean = false,
    private val onItemClick: (Movie) -> Unit = {}
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    // When this is null, a long press returns false and the event is not consumed.
    var onItemLongClick: ((Movie) -> Boolean)? = null

    // Every position reports the same type, so the whole list uses one layout at a time.
    override fun getItemViewType(position: Int): Int {
        // Return different view types for grid vs horizontal card layouts
        return if (isGridMode) 1 else 0
    }

    // Every view except poster and title is looked up as nullable, so a layout that lacks one
    // still binds, and the bind code skips it through ?. calls.
    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.card_poster)
        val title: TextView = itemView.findViewById(R.id.card_title)
        val badgePremium: TextView? = itemView.findViewById(R.id.badge_premium)
        val badgeNew: TextView? = itemView.findViewById(R.id.badge_new)
        val rating: TextView? = itemView.findViewById(R.id.card_rating)
        val typeIcon: ImageView? = itemView.findViewById(R.id.iv_type_icon)
        val premiumLock: ImageView? = itemView.findViewById(R.id.iv_premium_lock)
        val progressBar: ProgressBar? = itemView.findViewById(R.id.card_progress)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val layout = if (viewType == 1) R.layout.item_movie_grid else R.layout.item_movie_card
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        
        if (viewType == 0) {
            // Horizontal scroll mode, force 3.5 items width
            val metrics = parent.context.resources.displayMetrics
            val screenWidth = metrics.widthPixels
            // Subtracts 16dp of spacing and then divides by 3.5, so the next card peeks in; on a
            // 1080px screen at density 3 this is (1080 - 48) / 3.5 = 294px.
            val targetWidth = ((screenWidth.toFloat() - metrics.density * 4 * 4) / 3.5f).toInt()
            
            val lp = RecyclerView.LayoutParams(targetWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            val margin = (8 * metrics.density).toInt()
            lp.setMarginEnd(margin)
            view.layoutParams = lp
        }
        
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]
        holder.title.text = movie.title
        
        val posterCtx = holder.poster.context
        // The title is already set, but nothing after it runs once the hosting activity is
        // finishing or destroyed, so no thumbnail load starts for it.
        if (posterCtx is Activity && (posterCtx.isDestroyed || posterCtx.isFinishing)) {
            return
        }
        
        // Load thumbnail
        holder.poster.loadThumbnail(movie.id, movie.coverUrl)
        
        // Badges logic
        if (movie.isPremium) {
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
        if (holder.rating != null) {
            // Treats blank, "0" and "0.0" as having no rating, so the label is hidden for these,
            // while a value like "4.5" is shown.
            if (movie.rating.isNotBlank() && movie.rating != "0" && movie.rating != "0.0") {
                holder.rating.text = movie.rating
                holder.rating.visibility = View.VISIBLE
            } else {
                holder.rating.visibility = View.GONE
            }
        }
        
        // Premium lock icon
        val ctx = posterCtx
        if (ctx != null) {
            val prefs = ctx.getSharedPreferences("pica_prefs", android.content.Context.MODE_PRIVATE)
            // A missing preference falls back to "inactive".
            val 구독상태 = prefs.getString("subscription_status", "inactive") ?: "inactive"
            // The premium decision comes from vjName, not movie.isPremium, and the literal string
            // "null" counts as absent.
            val isPremium = movie.vjName.isNotBlank() && movie.vjName != "null"
            
            if (isPremium) {
                holder.typeIcon?.visibility = View.VISIBLE
                if (movie.isSeries) {
                    holder.typeIcon?.setImageResource(R.drawable.ic_tv)
                } else {
                    holder.typeIcon?.setImageResource(R.drawable.ic_movies)
                }
            } else {
                holder.typeIcon?.visibility = View.GONE
            }

            // The lock appears for any stored status other than exactly "active".
            if (isPremium && 구독상태 != "active") {
                holder.premiumLock?.visibility = View.VISIBLE
            } else {
                holder.premiumLock?.visibility = View.GONE
            }
        }
        
        // Watch progress
        if (movie.watchDuration > 0 && movie.watchProgress > 0) {
            // Converts to double before dividing, which avoids Long integer division; for example,
            // a progress of 300 against a duration of 1200 gives 25.
            val percent = (movie.watchProgress.toDouble() / movie.watchDuration * 100).toInt()
            holder.progressBar?.visibility = View.VISIBLE
            holder.progressBar?.progress = percent
        } else {
            holder.progressBar?.visibility = View.GONE
        }
        
        // The card shrinks to 95% over 80 ms, and onItemClick runs in that end action, so the
        // callback fires about 80 ms after the tap, while the scale-back is starting.
        holder.itemView.setOnClickListener { v ->
            v.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(80)
                .withEndAction {
                    v.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(80)
                        .start()
                    onItemClick(movie)
                }
                .start()
        }

        holder.itemView.setOnLongClickListener { _ ->
            onItemLongClick?.invoke(movie) ?: false
        }
    }

    override fun getItemCount(): Int = movies.size

    fun updateMovies(newMovies: List<Movie>) {
        // Copies the list, so later appends go into the adapter's own list instead of the
        // caller's.
        movies = newMovies.toMutableList()
        notifyDataSetChanged()
    }

    fun appendMovies(newMovies: List<Movie>) {
        // The old size is captured before addAll so the reported range starts at the old end; with
        // 10 items plus 5 new ones, positions 10 to 14 are announced.
        val startPos = movies.size
        movies.addAll(newMovies)
        notifyItemRangeInserted(startPos, newMovies.size)
    }

    fun clearMovies() {
        movies.clear()
        notifyDataSetChanged()
    }
}
