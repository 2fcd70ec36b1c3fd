package com.rensavan.app

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TmpPlayerProbe {
    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        val f = File(app.filesDir, "ep1.mp4").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val i = Intent(app, PlayerActivity::class.java).putExtra("movie_id", "s1").putExtra("movie_title", "Show")
            .putExtra("is_series", true).putExtra("episode", 1).putExtra("local_file_path", f.absolutePath)
        val c = Robolectric.buildActivity(PlayerActivity::class.java, i).setup()
        val a = c.get()
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        val p = a.player
        println("PROBE player=$p uri=${p?.currentMediaItem?.localConfiguration?.uri} pos=${p?.currentPosition} state=${p?.playbackState} err=${p?.playerError}")
        println("PROBE title=" + a.findViewById<TextView>(R.id.player_title_text).text + " error=" + a.findViewById<TextView>(R.id.player_error).let { (it.visibility == View.VISIBLE) to it.text })
        p?.seekTo(4000); ShadowLooper.idleMainLooper()
        println("PROBE pos after seek=${p?.currentPosition}")
        c.pause().stop().destroy()
    }
}
