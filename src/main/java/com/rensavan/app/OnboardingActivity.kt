/*
 * Shows an onboarding screen with a three-column staggered grid of bundled posters that scrolls
 * itself and ignores touch, plus a button that leaves onboarding. onCreate sets up an edge-to-edge
 * window, fills the grid with 150 shuffled poster ids through the inner adapter, and starts a
 * coroutine that nudges the grid every 16 ms. onDestroy cancels that coroutine's scope. The button
 * records in shared preferences that onboarding was seen, then opens MainActivity or AuthActivity
 * depending on a stored login flag.
 */
package com.rensavan.app

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class OnboardingActivity : AppCompatActivity() {

    private lateinit var rvGrid: RecyclerView
    /**
     * Runs on the Main dispatcher, so scrollBy is called on the UI thread. Cancelling this scope
     * in onDestroy ends the scroll loop.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val client: OkHttpClient = NetworkModule.client
    private var scrollJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Edge-to-edge layout with a transparent status bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        // Explicitly set status bar color to transparent at window level
        window.statusBarColor = Color.TRANSPARENT
        
        // isStatusBarContrastEnforced exists only from API 29, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        
        setContentView(R.layout.activity_onboarding)

        rvGrid = findViewById(R.id.rv_onboarding_grid)
        
        val layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
        // Stops the layout manager from moving items between columns to close gaps, so items keep
        // their columns while the grid scrolls.
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        rvGrid.layoutManager = layoutManager
        // Returning true consumes every touch event, so the grid never sees a drag. The button is
        // a separate view and stays clickable.
        rvGrid.setOnTouchListener { _, _ -> true } // Block manual scrolling

        findViewById<View>(R.id.btn_get_started).setOnClickListener {
            // Mark onboarding as seen
            getSharedPreferences("pica_prefs", MODE_PRIVATE).edit()
                .putBoolean("has_seen_onboarding", true).apply()

            // Check if already logged in
            val prefs = getSharedPreferences("pica_prefs", MODE_PRIVATE)
            val isLoggedIn = prefs.getBoolean("is_logged_in", false)
            
            val intent = if (isLoggedIn) {
                Intent(this, MainActivity::class.java)
            } else {
                Intent(this, AuthActivity::class.java)
            }
            startActivity(intent)
            // finish keeps onboarding off the back stack. The fade transition must be set after
            // startActivity to replace the default animation.
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        // Bundled poster drawables
        val posters = listOf(
            R.drawable.onboard_poster_1,
            R.drawable.onboard_poster_2,
            R.drawable.onboard_poster_3,
            R.drawable.onboard_poster_4,
            R.drawable.onboard_poster_5,
            R.drawable.onboard_poster_6,
            R.drawable.onboard_poster_7,
            R.drawable.onboard_poster_8,
            R.drawable.onboard_poster_9,
            R.drawable.onboard_poster_10
        )

        val duplicatedPosters = ArrayList<Int>()
        // 15 rounds of 10 posters give 150 items. Each round is shuffled on its own, so every
        // block of 10 holds each poster once. The list is finite, so the auto-scroll eventually
        // reaches its end.
        for (i in 0 until 15) {
            duplicatedPosters.addAll(posters.shuffled())
        }

        val adapter = OnboardingAdapter(duplicatedPosters)
        rvGrid.adapter = adapter
        
        startAutoScroll()
    }

    private fun startAutoScroll() {
        // Cancelling any earlier job means at most one scroll loop runs, even if this is called
        // again.
        scrollJob?.cancel()
        scrollJob = scope.launch {
            while (isActive) {
                // Scroll by a small amount for a slow, continuous effect
                rvGrid.scrollBy(0, 3)
                // 3 px every 16 ms is about 190 px per second.
                delay(16) // ~60fps
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    inner class OnboardingAdapter(var items: List<Int>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        
        // Cached pixel heights per position
        private val heights = mutableMapOf<Int, Int>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_onboarding_poster, parent, false)
            // The holder keeps no view references, so the poster view is looked up on every bind.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val imageView = holder.itemView.findViewById<ImageView>(R.id.iv_poster)
            val resId = items[position]

            // Get or generate height for this position
            val pixels = heights.getOrPut(position) {
                ((180..280).random() * resources.displayMetrics.density).toInt()
            }
            imageView.layoutParams.height = pixels

            Glide.with(imageView.context)
                .load(resId)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }

        override fun getItemCount() = items.size
    }
}
