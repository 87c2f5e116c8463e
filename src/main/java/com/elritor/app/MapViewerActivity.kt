/*
 * Shows a read-only map page in a WebView; the page path comes from EXTRA_PATH, and the title
 * comes from EXTRA_TITLE, defaulting to "位置". The progress view hides when a page finishes, Back
 * steps through the WebView history before closing, and onDestroy releases the WebView.
 */
package com.elritor.app

import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * 应用内地图-只读展示。
 * 由 EXTRA_PATH 指定要加载的地图页面。
 */
class MapViewerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_PATH = "path"
        const val EXTRA_TITLE = "title"
    }

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_viewer)

        // A missing path loads the site root, since the path is appended to the base URL as is,
        // without encoding.
        val path = intent.getStringExtra(EXTRA_PATH) ?: ""

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra(EXTRA_TITLE) ?: "位置"

        webView = findViewById(R.id.webView)
        setupWebView()

        val url = "https://app.example/" + path
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            // JavaScript and DOM storage let the map page run its scripts and use localStorage.
            domStorageEnabled = true
            builtInZoomControls = true
            // Pinch zoom is allowed without on-screen zoom buttons.
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Runs on every finished page, including later navigations inside the WebView.
                findViewById<View>(R.id.progress).visibility = View.GONE
            }
        }
        webView.webChromeClient = WebChromeClient()
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
