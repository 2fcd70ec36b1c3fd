/*
 * Shows one web page in a WebView under a title bar whose back button finishes the activity. The
 * URL and title come from the "url" and "title" intent extras, falling back to the base URL and
 * "Web View" when they are absent.
 */
package com.rensavan.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class WebActivity : AppCompatActivity() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val url = intent.getStringExtra("url") ?: SecurityUtils.getBaseUrl()
        val title = intent.getStringExtra("title") ?: "Web View"

        findViewById<TextView>(R.id.tv_web_title).text = title
        findViewById<ImageButton>(R.id.btn_web_back).setOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()
        webView.loadUrl(url)
    }
}
