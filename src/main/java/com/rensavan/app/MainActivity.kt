/*
 * Hosts a five-tab bottom navigation in which each button maps to a tagged fragment in one
 * container. selectTab moves the highlight between buttons, and switchFragment hides the visible
 * fragment and then shows or adds the tagged one, so each tab's fragment is created once and kept.
 * The two fields activeFragment and activeTab are the shared state both methods depend on, and
 * they are rebuilt from the fragment manager after recreation. Clicks, the OPEN_TAB intent extra,
 * the public open methods and the back callback all call selectTab and then switchFragment.
 */
package com.rensavan.app

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var btnHome:      ImageButton
    private lateinit var btnMyList:    ImageButton
    private lateinit var btnSearch:    ImageButton
    private lateinit var btnDownloads: ImageButton
    private lateinit var btnProfile:   ImageButton

    /**
     * The fragment now visible in the container; switchFragment hides it before showing the next
     * one, so it must track every tab change.
     */
    private var activeFragment: Fragment? = null
    /**
     * The highlighted button; the next selectTab mutes it, and the back callback compares it with
     * btnHome.
     */
    private var activeTab: ImageButton? = null
    /**
     * Starts at zero, so the first back press on Home always shows the toast, because the current
     * time minus zero far exceeds 2000 ms.
     */
    private var backPressedTime: Long = 0   // Back-press tracking

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── Edge-to-edge with a transparent status bar ────────────────────
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        // Stop the system enforcing status bar contrast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }

        setContentView(R.layout.activity_main)

        // ── Start background notification service ─────────────────────────
        NotificationService.start(this)
        // Request POST_NOTIFICATIONS on Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 9001
                )
            }
        }

        // ── Bind nav buttons ───────────────────────────────────────────────
        btnHome      = findViewById(R.id.nav_btn_home)
        btnMyList    = findViewById(R.id.nav_btn_movies)
        btnSearch    = findViewById(R.id.nav_btn_search)
        btnDownloads = findViewById(R.id.nav_btn_downloads)
        btnProfile   = findViewById(R.id.nav_btn_profile)

        // ── Keep the bottom nav card above the system bars ────────────────
        val navCard = findViewById<View>(R.id.bottom_nav_card)
        ViewCompat.setOnApplyWindowInsetsListener(navCard) { v, insets ->
            val navBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            // Margin is 24 dp converted to pixels plus the system bar height; for example, density
            // 2.75 and a 63 px bar give 66 + 63 = 129 px. Returning the insets unconsumed lets
            // other views still receive them.
            lp.bottomMargin = (24 * resources.displayMetrics.density).toInt() + navBar.bottom
            v.layoutParams = lp
            insets
        }

        // ── Default fragment ───────────────────────────────────────────────
        if (savedInstanceState == null) {
            selectTab(btnHome)
            switchFragment("home") { HomeFragment() }
        } else {
            // The fragment manager has restored the tabs; the one shown is the active one.
            activeFragment = supportFragmentManager.fragments.firstOrNull { it.id == R.id.fragment_container && !it.isHidden }
            selectTab(when (activeFragment?.tag) {
                "mylist"    -> btnMyList
                "search"    -> btnSearch
                "downloads" -> btnDownloads
                "profile"   -> btnProfile
                else        -> btnHome
            })
        }

        // Tapping the current tab finds its fragment by tag, then hides and re-shows it in one
        // transaction, so it stays visible and keeps its state.
        btnHome.setOnClickListener      { selectTab(btnHome);      switchFragment("home")      { HomeFragment() } }
        btnMyList.setOnClickListener    { selectTab(btnMyList);    switchFragment("mylist")    { MyListFragment() } }
        btnSearch.setOnClickListener    { selectTab(btnSearch);    switchFragment("search")    { SearchFragment() } }
        btnDownloads.setOnClickListener { selectTab(btnDownloads); switchFragment("downloads") { DownloadsFragment() } }
        btnProfile.setOnClickListener   { selectTab(btnProfile);   switchFragment("profile")   { ProfileFragment() } }

        // ── Open a tab requested by the launching intent ──────────────────
        checkIntent(intent)

        // Sync the user profile in the background
        lifecycleScope.launch(Dispatchers.IO) {
            UserProfileManager.syncProfile(this@MainActivity)
        }

        // Modern back-press: first back goes to Home, second back exits
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (activeTab != btnHome) {
                    selectTab(btnHome)
                    switchFragment("home") { HomeFragment() }
                } else {
                    // Two presses on Home within 2000 ms exit; for example, a toast at 10000 ms
                    // and a press at 11500 ms finish the activity, while a press at 12500 ms shows
                    // the toast again and resets the time.
                    if (System.currentTimeMillis() - backPressedTime < 2000) {
                        finish()
                    } else {
                        Toast.makeText(
                            this@MainActivity,
                            "Press back again to exit",
                            Toast.LENGTH_SHORT
                        ).show()
                        backPressedTime = System.currentTimeMillis()
                    }
                }
            }
        })
    }

    /** Called when activity is already running */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see this one rather than the
        // launching intent.
        setIntent(intent)
        checkIntent(intent)
    }

    private fun checkIntent(intent: Intent?) {
        // Only the value "downloads" is acted on; a null intent, a missing extra or any other
        // value leaves the current tab as it is.
        if (intent?.getStringExtra("OPEN_TAB") == "downloads") {
            selectTab(btnDownloads)
            switchFragment("downloads") { DownloadsFragment() }
        }
    }

    private fun getCyanColor() = getColor(R.color.pica_cyan)
    private fun getMutedColor() = getColor(R.color.pica_muted)

    private fun selectTab(tab: ImageButton) {
        // On the first call activeTab is null, so only the new button is tinted.
        activeTab?.setColorFilter(getMutedColor())
        tab.setColorFilter(getCyanColor())
        activeTab = tab
    }

    // switchFragment — skips if activity is finishing or destroyed
    private fun switchFragment(tag: String, factory: () -> Fragment) {
        if (isFinishing || isDestroyed) return
        val fm = supportFragmentManager
        val t = fm.beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)

        // Looking up by tag reuses the existing instance, which keeps each tab's view state across
        // switches.
        var fragment = fm.findFragmentByTag(tag)

        activeFragment?.let { t.hide(it) }

        if (fragment != null) {
            activeFragment = fragment
            t.show(fragment)
        } else {
            fragment = factory()
            activeFragment = fragment
            t.add(R.id.fragment_container, fragment, tag)
        }
        // Allowing state loss lets a switch go through even after state has been saved, but such a
        // change may not survive a later restore.
        t.commitAllowingStateLoss()
    }

    /**
     * Does the same as tapping the Search button, for callers outside this class.
     */
    fun openSearch() {
        selectTab(btnSearch)
        switchFragment("search") { SearchFragment() }
    }

    fun openDownloads() {
        selectTab(btnDownloads)
        switchFragment("downloads") { DownloadsFragment() }
    }

    /**
     * Replaces the container's contents with an untagged fragment and does not update
     * activeFragment or activeTab, so this fragment sits outside the tab bookkeeping.
     */
    fun navigateTo(fragment: Fragment) {
        if (isFinishing || isDestroyed) return
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.fragment_container, fragment)
            .commitAllowingStateLoss()
    }
}
