/*
 * Starts WebActivity with the url and title extras that the terms row sends. It checks the title
 * text, that JavaScript is enabled, the url the WebView was asked to load, and that the back
 * button finishes the activity. The StandIn rule sets the base url before the intent is built, so
 * SecurityUtils.baseUrl is expected to equal standIn.base.
 */
package com.rensavan.app

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    @get:Rule val standIn = StandIn()

    @Test
    fun termsPageLoadsFromTheBackend() {
        // As ProfileFragment's "Terms" row starts it.
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("url", "${SecurityUtils.baseUrl}/terms.php").putExtra("title", "Terms & Conditions")
        val activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()

        assertEquals("Terms & Conditions", activity.findViewById<TextView>(R.id.tv_web_title).text.toString())
        val web = activity.findViewById<WebView>(R.id.webview)
        assertTrue(web.settings.javaScriptEnabled)
        // Robolectric's WebView shadow records the url given to loadUrl; no page is actually
        // fetched.
        val url = shadowOf(web).lastLoadedUrl
        assertEquals("${standIn.base}/terms.php", url)

        activity.findViewById<android.view.View>(R.id.btn_web_back).performClick()
        // isFinishing turns true once the back button calls finish.
        assertTrue(activity.isFinishing)
    }
}
