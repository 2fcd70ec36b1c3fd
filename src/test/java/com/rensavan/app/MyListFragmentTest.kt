/*
 * Checks the My List tab that MainActivity opens from nav_btn_movies, for a guest and for a
 * signed-in user. A guest's list comes from LocalMyListManager with no get_my_list request. A
 * signed-in user's list is fetched from the BackendStub with the token and email stored in
 * pica_prefs. host.pause().resume() makes the fragment load again, and each check follows an
 * idleUntil on the state it expects. Tapping a card starts MovieDetailActivity with the title's
 * movie_id.
 */
package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.stub.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MyListFragmentTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val stub = BackendStub()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: ActivityController<MainActivity>

    @Before
    fun start() {
        System.setProperty("rensavan.base_url", stub.start())
    }

    @After
    fun stop() {
        stub.stop()
    }

    private fun launch() {
        // The movies nav button shows the fragment tagged mylist.
        host = openTab(R.id.nav_btn_movies)
    }

    private fun grid() = host.get().findViewById<RecyclerView>(R.id.rv_my_list)
    private fun empty() = host.get().findViewById<TextView>(R.id.tv_empty)
    /**
     * findViewHolderForAdapterPosition gives null for a row not laid out, and !! turns that into a
     * failure.
     */
    private fun title(pos: Int) =
        grid().findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.card_title).text.toString()

    private fun tapFirst(): Intent {
        grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The start is awaited before it is taken, since it may not be recorded at the moment of
        // the click.
        idleUntil("start") { shadowOf(host.get()).peekNextStartedActivity() != null }
        return shadowOf(host.get()).nextStartedActivity
    }

    @Test
    fun guestSeesTheLocalListOrTheEmptyStateAndATapOpensTheDetail() {
        launch()
        assertEquals(View.VISIBLE, empty().visibility)
        assertEquals(0, grid().adapter!!.itemCount)

        LocalMyListManager.toggleList(app, "s201", "Harbor Watch", "", true, "")
        // The local toggle is only picked up when the fragment resumes.
        host.pause().resume()
        idleUntil("local list") { grid().adapter!!.itemCount == 1 }
        assertEquals(View.GONE, empty().visibility)
        assertEquals("Harbor Watch", title(0))
        val detail = tapFirst()
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("s201", detail.getStringExtra("movie_id"))
        val shown = Robolectric.buildActivity(MovieDetailActivity::class.java, detail).setup().get()
        idleUntil("episodes") { shown.findViewById<RecyclerView>(R.id.rv_episodes).adapter?.itemCount == 3 }
        // A guest's list and the detail it opens never call get_my_list.
        assertEquals(0, stub.requests.count { it.contains("get_my_list") })
    }

    @Test
    fun signedInUserSeesTheServerListItsEmptyStateOrItsError() {
        val token = stub.createAccount("ada@example.com")
        val list = stub.account("ada@example.com")!!.myList
        list.addAll(listOf(JSONObject().put("subjectId", "s201"), JSONObject().put("subjectId", "m101")))
        val prefs = app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE)
        // commit() writes the token before launch() reads it.
        prefs.edit().putString("user_token", token).putString("user_email", "ada@example.com").commit()
        launch()
        idleUntil("server list") { grid().adapter!!.itemCount == 2 }
        assertEquals(listOf("Harbor Watch", "Skyline Pursuit"), (0..1).map { title(it) })
        assertEquals(View.GONE, empty().visibility)
        // The email is URL-encoded, so @ is sent as %40.
        assertEquals(true, stub.requests.any { it.contains("action=get_my_list&token=$token&email=ada%40example.com") })
        assertEquals("s201", tapFirst().getStringExtra("movie_id"))

        list.clear()
        host.pause().resume()
        idleUntil("empty list") { empty().visibility == View.VISIBLE && grid().adapter!!.itemCount == 0 }
        assertEquals("Your list is empty. Add some movies!", empty().text.toString())

        // An unknown token makes the load fail. The error text replaces the empty message in
        // tv_empty, and the grid stays empty.
        prefs.edit().putString("user_token", "expired").commit()
        host.pause().resume()
        idleUntil("error") { empty().text.toString() == "Server Error: Invalid or expired token. Please log in again." }
        assertEquals(0, grid().adapter!!.itemCount)
    }

    @Test
    fun aViewMadeAgainLoadsTheServerListAgain() {
        val token = stub.createAccount("bo@example.com")
        stub.account("bo@example.com")!!.myList.add(JSONObject().put("subjectId", "s201"))
        app.getSharedPreferences("pica_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_token", token).putString("user_email", "bo@example.com").commit()
        launch()
        idleUntil("server list") { grid().adapter!!.itemCount == 1 }
        val fm = host.get().supportFragmentManager
        val fragment = fm.findFragmentByTag("mylist")!!
        // Detaching and attaching destroys and remakes the fragment's view. The new RecyclerView
        // must fetch the list again rather than stay empty.
        fm.beginTransaction().detach(fragment).commitNow()
        fm.beginTransaction().attach(fragment).commitNow()
        idleUntil("server list in the new view") { grid().adapter!!.itemCount == 1 }
    }
}
