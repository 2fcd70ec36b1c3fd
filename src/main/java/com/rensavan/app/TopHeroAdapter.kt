/*
 * Shows one home-screen hero row that pages through a movie list in a ViewPager2, with one dot per
 * movie, a title, a subtitle, a watch button and an optional mini poster. updateHero stores the
 * list and triggers a rebind. The first bind of a holder builds the pager adapter, the dots and
 * the page callback. Later binds push the new list into the existing pager adapter and replay the
 * callback. The page callback maps the pager position back to a movie with a modulo, so the pager
 * starts near the middle of the int range and keeps moving forward, while a main-thread coroutine
 * per holder advances one page every four seconds when there is more than one movie.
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
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TopHeroAdapter(
    private val onWatchClick: (Movie) -> Unit,
    private val onListClick: (Movie) -> Unit,
    private val onHeroChange: (String) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Read both at bind time and inside the page callback when a page is selected, so a list
    // replaced by updateHero also drives later selections.
    private var heroMovies: List<Movie> = emptyList()

    inner class HeroViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val viewPager: ViewPager2 = itemView.findViewById(R.id.hero_view_pager)
        val title: TextView = itemView.findViewById(R.id.hero_title)
        val subtitle: TextView = itemView.findViewById(R.id.hero_subtitle)
        val btnWatch: View = itemView.findViewById(R.id.hero_btn_watch)
        // Both are looked up as nullable, and each use goes through ?.let or ?., so a layout
        // without these views still binds.
        val miniPoster: ImageView? = itemView.findViewById(R.id.hero_mini_poster)
        val miniPremiumLock: ImageView? = itemView.findViewById(R.id.iv_mini_premium_lock)
        // True only while the pager reports a drag; settling or idle states clear it, which lets
        // auto-scroll resume.
        var isUserScrolling = false
        var scrollJob: Job? = null
        // Kept so that a rebind can call onPageSelected directly and refresh the text, the button
        // and the dots.
        var pageCallback: ViewPager2.OnPageChangeCallback? = null
    }

    // The whole hero is a single row, present only when there is at least one movie.
    override fun getItemCount(): Int = if (heroMovies.isNotEmpty()) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_home_hero, parent, false)
        return HeroViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val heroHolder = holder as HeroViewHolder
        // Always cancel any previous scrollJob when rebinding
        heroHolder.scrollJob?.cancel()
        if (heroMovies.isEmpty()) {
            // Collapse the itemView if no movies
            heroHolder.itemView.layoutParams = RecyclerView.LayoutParams(0, 0)
            heroHolder.itemView.visibility = View.GONE
            return
        } else {
            // Full width, height wraps the content
            heroHolder.itemView.layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            heroHolder.itemView.visibility = View.VISIBLE
        }
        
        val dotsContainer = heroHolder.itemView.findViewById<LinearLayout>(R.id.hero_dots_container)
        
        // A holder whose pager has no adapter yet is on its first bind; otherwise its pager, dots
        // and callback already exist.
        if (heroHolder.viewPager.adapter == null) {
            // First time setup
            val pagerAdapter = HeroPagerAdapter(
                heroMovies,
                onWatchClick,
                onListClick,
                onWatchClick
            )
            heroHolder.viewPager.adapter = pagerAdapter
            heroHolder.viewPager.offscreenPageLimit = 1
            
            dotsContainer.removeAllViews()
            for (i in heroMovies.indices) {
                val dot = ImageView(dotsContainer.context)
                dot.setImageDrawable(ContextCompat.getDrawable(dotsContainer.context, R.drawable.bg_avatar_circle))
                // Size and margins are raw pixels, because LinearLayout.LayoutParams takes pixel
                // values.
                val params = LinearLayout.LayoutParams(16, 16)
                params.setMargins(8, 0, 8, 0)
                dot.layoutParams = params
                dot.imageTintList = ColorStateList.valueOf(Color.parseColor("#4DFFFFFF"))
                dotsContainer.addView(dot)
            }
            
            heroHolder.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageScrollStateChanged(state: Int) {
                    heroHolder.isUserScrolling = (state == ViewPager2.SCROLL_STATE_DRAGGING)
                }

                override fun onPageSelected(position: Int) {
                    if (heroMovies.isNotEmpty()) {
                        // For example, with 4 movies, position 1073741821 gives index 1, which is
                        // the second movie.
                        val realIndex = position % heroMovies.size
                        val movie = heroMovies[realIndex]
                        heroHolder.title.text = movie.title
                        onHeroChange(movie.title)
                        val year = if (movie.year.isNotEmpty()) movie.year else "2024"
                        val genre = if (movie.genre.isNotEmpty()) movie.genre.split(",").firstOrNull() ?: "Entertainment" else "Entertainment"
                        heroHolder.subtitle.text = "$year | $genre"
                        // The listener is replaced on every selection so the button acts on the
                        // movie now shown.
                        heroHolder.btnWatch.setOnClickListener { onWatchClick(movie) }
                        
                        heroHolder.miniPoster?.let { poster ->
                            if (!poster.context.isDestroyed()) {
                                try {
                                    Glide.with(poster.context.applicationContext)
                                        .load(movie.coverUrl)
                                        .into(poster)
                                } catch (e: Throwable) {}
                                // The lock is hidden whenever a poster load has been started,
                                // whether or not the Glide call threw.
                                heroHolder.miniPremiumLock?.visibility = View.GONE
                            }
                        }
                        
                        // Dot i lines up with movie index i; only the dot for realIndex gets the
                        // highlight tint.
                        for (i in 0 until dotsContainer.childCount) {
                            val dot = dotsContainer.getChildAt(i) as ImageView
                            dot.imageTintList = ColorStateList.valueOf(Color.parseColor(if (i == realIndex) "#00E5FF" else "#4DFFFFFF"))
                        }
                    }
                }
            }.also { heroHolder.pageCallback = it })
            val midPoint = Integer.MAX_VALUE / 2
            // Rounding down to a multiple of the list size makes the start page map to index 0:
            // for 4 movies, 1073741823 leaves remainder 3, so the pager opens at 1073741820, which
            // is the first movie.
            val adjustedMidPoint = midPoint - (midPoint % heroMovies.size)
            heroHolder.viewPager.setCurrentItem(adjustedMidPoint, false)
        } else {
            // Reused view - just update data
            val pagerAdapter = heroHolder.viewPager.adapter as HeroPagerAdapter
            pagerAdapter.updateMovies(heroMovies)
            // Posting defers the reselect until after the pager has handled the new data, so the
            // current page redraws in place. Reselecting the same page fires no callback, so the
            // title, button and dots are brought to the new list here.
            heroHolder.viewPager.post {
                val currentIndex = heroHolder.viewPager.currentItem
                heroHolder.viewPager.setCurrentItem(currentIndex, false)
                heroHolder.viewPager.requestTransform()
                heroHolder.pageCallback?.onPageSelected(currentIndex)
            }
        }
        // Auto-scroll when there is more than one movie
        if (heroMovies.size > 1) {
            // The job runs on the main thread because it drives the ViewPager2 directly. It ends on
            // rebind, on recycle, or once the screen's activity is destroyed.
            heroHolder.scrollJob = CoroutineScope(Dispatchers.Main).launch {
                while (isActive && !heroHolder.itemView.context.isDestroyed()) {
                    delay(4000)
                    // While the user drags, the automatic step is skipped so it does not fight the
                    // gesture; so is it while the row is off screen.
                    if (!heroHolder.isUserScrolling && heroHolder.itemView.isAttachedToWindow) {
                        // Moving forward by one and relying on the modulo in onPageSelected wraps
                        // from the last movie back to the first.
                        val nextItem = heroHolder.viewPager.currentItem + 1
                        heroHolder.viewPager.setCurrentItem(nextItem, true)
                    }
                }
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // A recycled row is bound again before it is shown, which starts a new auto-scroll.
        (holder as HeroViewHolder).scrollJob?.cancel()
    }

    // Replaces the list and rebinds the row; the rebind takes the update path if its holder
    // already has a pager adapter.
    fun updateHero(movies: List<Movie>) {
        heroMovies = movies
        notifyDataSetChanged()
    }
}
