package com.rensavan.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.stub.BackendStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Lets [ms] of main-thread time pass (debounces, click animations). */
fun advance(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

/** Texts of the visible views with [id] under [root], depth first (for a RecyclerView: top to bottom). */
fun texts(root: View, id: Int): List<String> {
    val out = mutableListOf<String>()
    fun walk(v: View) {
        // A hidden parent hides all of its children, so the walk stops there.
        if (v.visibility != View.VISIBLE) return
        // Only TextViews count, and any other view with the same id is skipped.
        if (v.id == id && v is TextView) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(root)
    return out
}

/** The row of [rv] showing [text] in its view [id]. */
fun rowWith(rv: RecyclerView, id: Int, text: String): View? =
    (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { texts(it, id).contains(text) }

/** Scrolls [rv] to its last row and lets the feed react. */
fun scrollToEnd(rv: RecyclerView) {
    // One large scroll reaches the current end, and idling then lets the feed's reaction to the
    // end run.
    rv.scrollBy(0, 100_000)
    ShadowLooper.idleMainLooper()
}

/** Starts the stand-in and points the app at it. */
fun startStub(): BackendStub = BackendStub().also { System.setProperty("rensavan.base_url", it.start()) }

/** MainActivity as the app opens it, switched by its bottom bar to the tab of [navButton]. */
fun openTab(navButton: Int = R.id.nav_btn_home): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // Home is shown at start, so only the other tabs need a click.
        if (navButton != R.id.nav_btn_home) it.get().findViewById<View>(navButton).performClick()
        // The tab's fragment transaction is flushed before the looper idles.
        it.get().supportFragmentManager.executePendingTransactions()
        ShadowLooper.idleMainLooper()
        // MainActivity's own starts (its NotificationService, the notification permission) are not the tab's.
        shadowOf(it.get()).run { clearStartedServices(); clearNextStartedActivities() }
    }

/** The tag of the tab fragment MainActivity shows. */
fun MainActivity.shownTab() = supportFragmentManager.fragments.single { it.id == R.id.fragment_container && !it.isHidden }.tag

/** HomeFragment as MainActivity opens it. */
fun launchHome(): Pair<MainActivity, HomeFragment> =
    openTab().get().let { it to it.supportFragmentManager.findFragmentByTag("home") as HomeFragment }
