package com.rensavan.app

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.rensavan.stub.BackendStub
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
    private val stub = BackendStub()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var host: ActivityController<AppCompatActivity>

    @Before
    fun start() {
        System.setProperty("rensavan.base_url", stub.start())
    }

    @After
    fun stop() {
        stub.stop()
        System.clearProperty("rensavan.base_url")
    }

    private fun launch() {
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, MyListFragment()).commitNow()
    }

    private fun grid() = host.get().findViewById<RecyclerView>(R.id.rv_my_list)
    private fun empty() = host.get().findViewById<TextView>(R.id.tv_empty)
    private fun title(pos: Int) =
        grid().findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<TextView>(R.id.card_title).text.toString()

    private fun tapFirst(): Intent {
        grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil("start") { shadowOf(host.get()).peekNextStartedActivity() != null }
        return shadowOf(host.get()).nextStartedActivity
    }

    @Test
    fun guestSeesTheLocalListOrTheEmptyStateAndATapOpensTheDetail() {
        launch()
        assertEquals(View.VISIBLE, empty().visibility)
        assertEquals(0, grid().adapter!!.itemCount)

        LocalMyListManager.toggleList(app, "s201", "Harbor Watch", "", true, "")
        host.pause().resume()
        waitUntil("local list") { grid().adapter!!.itemCount == 1 }
        assertEquals(View.GONE, empty().visibility)
        assertEquals("Harbor Watch", title(0))
        val detail = tapFirst()
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("s201", detail.getStringExtra("movie_id"))
        assertEquals(0, stub.requests.count { it.contains("get_my_list") })
    }
}
