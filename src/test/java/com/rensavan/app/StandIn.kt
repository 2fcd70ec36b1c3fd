package com.rensavan.app

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.app.db.AppDatabase
import com.rensavan.stub.BackendStub
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Runs the stand-in backend (stubs/) for one test and points SecurityUtils.baseUrl at it. */
class StandIn : ExternalResource() {
    lateinit var stub: BackendStub
    lateinit var base: String

    override fun before() {
        stub = BackendStub()
        base = stub.start()
        // The app reads its base URL from this property; the activity under test must start after
        // this.
        System.setProperty("rensavan.base_url", base)
    }

    override fun after() {
        stub.stop()
    }

    /** Creates an account on the stand-in and stores its session in the prefs as the app's login does. */
    fun signIn(email: String, name: String = email.substringBefore('@')): String {
        // createAccount returns the session token the app sends.
        val token = stub.createAccount(email, name = name)
        // commit writes synchronously, so the activity that starts next reads the session.
        prefs().edit().putString("user_token", token).putString("user_email", email)
            .putBoolean("is_logged_in", true).commit()
        return token
    }
}

/**
 * Same file name as the app's own prefs.
 */
fun prefs(): SharedPreferences =
    RuntimeEnvironment.getApplication().getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)

/** AppDatabase keeps one instance per process: a test that uses it starts and ends without one. */
fun dropDatabase() = AppDatabase::class.java.getDeclaredField("INSTANCE").run {
    isAccessible = true
    (get(null) as AppDatabase?)?.close()
    set(null, null)
}

/** Idles the main looper until [done] holds (network calls run on real threads), at most 30 s. */
fun waitFor(what: String, done: () -> Boolean) {
    // A wall-clock limit of 30 s, whereas idleUntil counts looper clock steps.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // A real sleep lets the network threads progress between idles.
        Thread.sleep(20)
    }
}

/** Lays the list out at phone size and returns its rows. */
fun RecyclerView.rows(): List<View> {
    // An exact 1080×1920 size. Only rows that fit in that height exist and are returned.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
    return List(childCount) { getChildAt(it) }
}
