/*
 * Renders Movie items with title, rating, optional VJ name, year, series badge, description,
 * premium lock and poster. It supports appending, replacing, clearing and looking up movies by id.
 * Stable ids come from each movie id's hash, and a payload bind path refreshes only description,
 * VJ and year. Premium state is read from the "pica_prefs" shared preferences on every full bind.
 * Taps on the row or the watch button look up the holder's current position in the same list.
 */
package com.rensavan.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SeeAllAdapter(
    private val movies: MutableList<Movie>,
    private val onItemClick: (Movie) -> Unit
) : RecyclerView.Adapter<SeeAllAdapter.ViewHolder>() {

    init {
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // Use the movie ID hash so RecyclerView can track items stably
        return movies.getOrNull(position)?.id?.hashCode()?.toLong() ?: position.toLong()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.movie_poster)
        val title: TextView = itemView.findViewById(R.id.movie_title)
        val rating: TextView = itemView.findViewById(R.id.movie_rating)
        /**
         * The nullable views are used only through safe calls, so item_see_all_movie may omit
         * them; the non-null views must be in the layout.
         */
        val vj: TextView? = itemView.findViewById(R.id.movie_vj)
        val year: TextView? = itemView.findViewById(R.id.movie_year)
        val typeBadge: TextView? = itemView.findViewById(R.id.movie_type_badge)
        val desc: TextView = itemView.findViewById(R.id.movie_desc)
        val btnWatch: TextView = itemView.findViewById(R.id.btn_watch)
        val premiumLock: ImageView? = itemView.findViewById(R.id.iv_premium_lock)

        init {
            itemView.setOnClickListener {
                // The position is read when the tap happens, not at bind time; NO_POSITION during
                // a pending layout and a list shrunk by clearMovies are both ignored.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION && pos < movies.size) {
                    onItemClick(movies[pos])
                }
            }
            btnWatch.setOnClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION && pos < movies.size) {
                    onItemClick(movies[pos])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_see_all_movie, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = movies[position]
        holder.title.text = item.title
        // For example, "7.5" shows "⭐ 7.5", while "" or "0.0" shows "⭐ N/A".
        holder.rating.text = if (item.rating.isNotEmpty() && item.rating != "0.0") "⭐ ${item.rating}" else "⭐ N/A"

        // ── VJ Badge ──────────────────────────────────────────────────────
        val vjName = item.vjName
        // The literal text "null" is treated like a blank value.
        if (!vjName.isNullOrBlank() && vjName != "null") {
            holder.vj?.text = vjName.trim().uppercase()
            holder.vj?.visibility = View.VISIBLE
        } else {
            holder.vj?.visibility = View.GONE
        }

        // ── Year ──────────────────────────────────────────────────────────
        val yearVal = item.year
        if (!yearVal.isNullOrBlank() && yearVal != "null") {
            holder.year?.text = yearVal.trim()
            holder.year?.visibility = View.VISIBLE
        } else {
            holder.year?.visibility = View.GONE
        }

        // ── Series Badge ──────────────────────────────────────────────────
        if (item.isSeries) {
            holder.typeBadge?.text = "SERIES"
            holder.typeBadge?.visibility = View.VISIBLE
        } else {
            holder.typeBadge?.visibility = View.GONE
        }

        // ── Description ───────────────────────────────────────────────────
        if (item.description.isNotBlank()) {
            holder.desc.text = item.description.trim()
            holder.desc.visibility = View.VISIBLE
        } else {
            holder.desc.visibility = View.GONE
        }

        // ── Premium Lock Logic ────────────────────────────────────────────
        val ctx = holder.itemView.context
        val prefs = ctx.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // Only the exact value "active" counts as premium; a missing key falls back to "inactive".
        val isUserPremium = (prefs.getString("subscription_status", "inactive") ?: "inactive") == "active"
        
        // A movie with a VJ name is locked for a non-premium user: with vjName "abc" and status
        // "expired", the lock shows.
        val isLocked = !vjName.isNullOrBlank() && vjName != "null" && !isUserPremium
        
        holder.premiumLock?.apply {
            if (isLocked) {
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
        }

        // ── Poster Image ──────────────────────────────────────────────────
        if (ctx.isDestroyed()) return
        // Poster loading comes last, so the early return above still leaves every text field and
        // badge bound.
        holder.poster.loadThumbnail(item.id, item.coverUrl)
    }

    override fun getItemCount() = movies.size

    // ── Payload binding for metadata-only updates ─────────────────────────
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first matching payload is applied, and then the method returns; title, rating,
        // series badge, lock and poster stay as they were. An empty list or other payloads go to
        // super, which does the full bind.
        if (payloads.isNotEmpty()) {
            for (payload in payloads) {
                if (payload == "PAYLOAD_DESC" || payload == "PAYLOAD_META") {
                    // If the position is no longer in the list, the holder is left unchanged.
                    val item = movies.getOrNull(position) ?: return
                    
                    if (item.description.isNotBlank()) {
                        holder.desc.text = item.description.trim()
                        holder.desc.visibility = View.VISIBLE
                    } else {
                        holder.desc.visibility = View.GONE
                    }
                    
                    val vjName = item.vjName
                    if (!vjName.isNullOrBlank() && vjName != "null") {
                        holder.vj?.text = vjName.trim().uppercase()
                        holder.vj?.visibility = View.VISIBLE
                    } else {
                        holder.vj?.visibility = View.GONE
                    }
                    
                    val yearVal = item.year
                    if (!yearVal.isNullOrBlank() && yearVal != "null") {
                        holder.year?.text = yearVal.trim()
                        holder.year?.visibility = View.VISIBLE
                    } else {
                        holder.year?.visibility = View.GONE
                    }
                    return
                }
            }
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    // ── Append new movies without full re-render ──────────────────────────
    fun addMovies(newMovies: List<Movie>) {
        // Taken before addAll so the inserted range starts at the old size; for example, 20
        // existing and 10 new gives notifyItemRangeInserted(20, 10).
        val startPosition = movies.size
        movies.addAll(newMovies)
        notifyItemRangeInserted(startPosition, newMovies.size)
    }

    /**
     * Returns the adapter's own list, not a copy, so callers see later changes to it.
     */
    fun getMovies(): List<Movie> = movies

    fun clearMovies() {
        movies.clear()
        notifyDataSetChanged()
    }

    fun updateMovies(newMovies: List<Movie>) {
        movies.clear()
        movies.addAll(newMovies)
        notifyDataSetChanged()
    }

    /**
     * A linear scan that returns the index of the first movie with this id, or -1 when there is
     * none.
     */
    fun findMovieIndex(movieId: String): Int {
        for (i in movies.indices) {
            if (movies[i].id == movieId) {
                return i
            }
        }
        return -1
    }
}
