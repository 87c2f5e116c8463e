/*
 * Lets the user choose a place and a search radius on a server-hosted map page shown in a WebView,
 * then returns that choice to the caller as activity result extras. onCreate builds the page URL
 * from the optional address and city extras and from coordinates cached by CityLocator, then loads
 * it. Each finished page load starts a 400 ms poller that reads and clears a localStorage key
 * through evaluateJavascript. Any non-null value goes to deliver, which parses and checks it, sets
 * RESULT_OK and finishes. The delivered flag stops polling once a value is accepted and is reset
 * on rejection so that polling resumes.
 */
package com.elritor.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import org.json.JSONObject
import android.content.Intent

/**
 * 应用内地图-按范围搜房选点。
 *
 * 在 WebView 中加载服务端的 select.php 页面：用户确定范围后，
 * 页面将结果写入 localStorage('mapSelectResult')。本页用轮询取出该值，
 * 通过 RESULT_* extra 回传给调用方。
 */
class MapPickerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ADDRESS = "address"
        const val EXTRA_CITY = "city"
        const val RESULT_ADDRESS = "address"
        const val RESULT_LNG = "lng"
        const val RESULT_LAT = "lat"
        const val RESULT_RADIUS = "radius"
    }

    private lateinit var webView: WebView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set before parsing so callbacks still pending ignore any later value; deliver clears it
     * again when the value is rejected.
     */
    private var delivered = false

    /**
     * The script reads and removes the stored result in one step, so the same value is never read
     * twice; the callback reschedules itself every 400 ms until something arrives or the activity
     * is finishing.
     */
    private val poller = object : Runnable {
        override fun run() {
            if (delivered || isFinishing) return
            webView.evaluateJavascript(
                "(function(){try{var s=localStorage.getItem('mapSelectResult');" +
                    "if(s){localStorage.removeItem('mapSelectResult');return s;}}" +
                    "catch(e){}return null;})()"
            ) { value ->
                if (!delivered && value != null && value != "null") {
                    // evaluateJavascript reports a JavaScript null as the text "null", so that
                    // string is excluded as well as a Kotlin null.
                    deliver(value)
                } else if (!delivered && !isFinishing) {
                    handler.postDelayed(this, 400)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_picker)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        webView = findViewById(R.id.webView)
        setupWebView()

        // Missing extras become empty strings and are then left out of the query.
        val address = intent.getStringExtra(EXTRA_ADDRESS) ?: ""
        val city = intent.getStringExtra(EXTRA_CITY) ?: ""

        // 带上初始搜索词与城市
        val params = mutableListOf<String>()
        // URL-encoding keeps spaces, non-ASCII text or '&' from breaking the query; with the UTF-8
        // encoder a space becomes '+'.
        if (address.isNotEmpty()) params.add("address=" + URLEncoder.encode(address, "UTF-8"))
        if (city.isNotEmpty()) params.add("city=" + URLEncoder.encode(city, "UTF-8"))

        // 若 CityLocator 有缓存的 wgs84 坐标，一并传给 select.php
        CityLocator.cachedCoords(this)?.let { (lng, lat) ->
            params.add("lng=$lng")
            params.add("lat=$lat")
            params.add("coordtype=wgs84")
        }

        // For example, address "A B" with no city and no cached coordinates gives
        // select.php?address=A+B; with no params at all, no '?' is appended.
        val url = buildString {
            append("https://app.example/")
            append("pages/map/select.php")
            if (params.isNotEmpty()) append("?").append(params.joinToString("&"))
        }
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                findViewById<View>(R.id.progress).visibility = View.GONE
                // Removing first keeps a single poller chain when several pages or redirects
                // finish.
                handler.removeCallbacks(poller)
                handler.postDelayed(poller, 400)
            }
        }
        webView.webChromeClient = WebChromeClient()
    }

    private fun deliver(raw: String) {
        delivered = true
        handler.removeCallbacks(poller)
        try {
            // evaluateJavascript 返回的字符串带 JSON 转义（携带引号）
            val jsonStr = if (raw.startsWith("\"") && raw.endsWith("\"")) {
                // Wrapping the quoted value as a JSON field lets JSONObject undo the escaping,
                // e.g. "{\"radius\":500}" becomes {"radius":500}.
                JSONObject("{\"v\":$raw}").optString("v")
            } else {
                raw
            }
            val obj = JSONObject(jsonStr)
            val radius = obj.optInt("radius", 0)
            // A missing or non-positive radius, or a lng of 0.0, counts as no valid choice; lat is
            // not checked.
            if (radius <= 0 || obj.optDouble("lng", 0.0) == 0.0) {
                // 结果无效时继续轮询
                delivered = false
                handler.postDelayed(poller, 400)
                return
            }
            setResult(RESULT_OK, Intent()
                .putExtra(RESULT_ADDRESS, obj.optString("address"))
                .putExtra(RESULT_LNG, obj.optDouble("lng"))
                .putExtra(RESULT_LAT, obj.optDouble("lat"))
                .putExtra(RESULT_RADIUS, obj.optInt("radius")))
            finish()
        } catch (e: Exception) {
            // Malformed JSON also resumes polling instead of closing the activity.
            delivered = false
            handler.postDelayed(poller, 400)
        }
    }

    override fun onDestroy() {
        // Cancels the pending poll before the WebView it calls into is destroyed.
        handler.removeCallbacks(poller)
        webView.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first steps through the page history and closes the activity only when no history
        // remains.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }
}
