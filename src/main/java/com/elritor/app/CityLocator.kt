/*
 * Resolves the device's current city name and caches it, with its coordinates, in shared
 * preferences for 24 hours. locate tries the cache first, then checks permission, then uses a
 * last-known fix no older than two hours, and otherwise waits up to 10 s for a fresh fix.
 * Coordinates go to resolveCity, which geocodes on a background thread and, if that yields
 * nothing, loads a web page in a hidden WebView and polls its localStorage for up to 15 s. Results
 * reach onDone on the main thread through the shared mainHandler, except the immediate cache and
 * permission exits, which call back on the caller's thread.
 */
package com.elritor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.ContextCompat
import androidx.core.os.HandlerCompat
import org.json.JSONObject
import java.util.Locale

object CityLocator {
    private const val PREFS = "location_prefs"
    private const val KEY_CITY = "located_city"
    private const val KEY_LNG = "located_lng"
    private const val KEY_LAT = "located_lat"
    private const val KEY_TIME = "located_time"
    /**
     * 86,400,000 ms. When the stored time is missing it defaults to 0, so the age is huge and both
     * cache readers report nothing.
     */
    private const val CACHE_MS = 24 * 60 * 60 * 1000L

    private val mainHandler = Handler(Looper.getMainLooper())

    fun hasPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun cachedCity(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val city = prefs.getString(KEY_CITY, null)
        val time = prefs.getLong(KEY_TIME, 0L)
        // An empty stored city counts as no city, even when the entry is still fresh.
        return if (!city.isNullOrEmpty() && System.currentTimeMillis() - time < CACHE_MS) city else null
    }

    fun cachedCoords(context: Context): Pair<Double, Double>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val time = prefs.getLong(KEY_TIME, 0L)
        if (System.currentTimeMillis() - time >= CACHE_MS) return null
        val lng = prefs.getString(KEY_LNG, null)?.toDoubleOrNull() ?: return null
        val lat = prefs.getString(KEY_LAT, null)?.toDoubleOrNull() ?: return null
        // A coordinate of exactly 0.0 on either axis is treated as unset. Strings that fail to
        // parse also return null.
        return if (lng == 0.0 || lat == 0.0) null else Pair(lng, lat)
    }

    fun locate(activity: Activity, onDone: (String?) -> Unit) {
        // A cache hit calls onDone at once, before any location work starts.
        cachedCity(activity)?.let { onDone(it); return }
        // Permission is only checked here, never requested, so a missing grant yields null.
        if (!hasPermission(activity)) { onDone(null); return }

        val known = bestKnownLocation(activity)
        if (known != null) {
            resolveCity(activity, known.longitude, known.latitude, onDone)
            return
        }

        // Only reached when no provider had a fix from the last two hours.
        requestFreshLocation(activity) { loc ->
            if (loc == null) { onDone(null); return@requestFreshLocation }
            resolveCity(activity, loc.longitude, loc.latitude, onDone)
        }
    }

    private fun bestKnownLocation(context: Context): Location? {
        try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var best: Location? = null
            // List order does not pick the winner. The fix with the latest wall-clock time wins.
            for (p in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
                // A SecurityException is caught per provider, so one refused provider does not
                // stop the others from being checked.
                try {
                    val l = lm.getLastKnownLocation(p) ?: continue
                    val ageNanos = SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos
                    // Age uses elapsed-realtime nanoseconds, so changes to the wall clock do not
                    // affect it. 2 h = 7.2×10¹² ns.
                    if (ageNanos > 2L * 60 * 60 * 1_000_000_000L) continue
                    if (best == null || l.time > best.time) best = l
                } catch (_: SecurityException) {}
            }
            return best
        } catch (_: Exception) { return null }
    }

    @SuppressLint("MissingPermission")
    private fun requestFreshLocation(activity: Activity, onDone: (Location?) -> Unit) {
        try {
            val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Ensures onDone runs once, either for the first fix from any provider or for the
            // timeout, whichever comes first.
            var got = false
            // lateinit lets the anonymous listener pass itself to stopFreshLocation.
            lateinit var listener: LocationListener

            listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    if (got) return; got = true
                    stopFreshLocation(listener, lm); onDone(location)
                }
                @Suppress("DEPRECATION")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }

            for (p in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
                // A 0 ms / 0 m request makes the first fix from either provider end the wait. If
                // no provider is enabled, only the timeout finishes, after 10 s, with null.
                try { if (lm.isProviderEnabled(p)) { lm.requestLocationUpdates(p, 0L, 0f, listener) } } catch (_: Exception) {}
            }

            // The listener is the token, so stopFreshLocation can cancel exactly this timeout.
            HandlerCompat.postDelayed(mainHandler, {
                if (!got) { got = true; stopFreshLocation(listener, lm); onDone(null) }
            }, listener, 10_000L)
        } catch (_: Exception) { onDone(null) }
    }

    private fun stopFreshLocation(listener: LocationListener?, lm: LocationManager) {
        // Clears this call's 10 s timeout (posted with the listener as its token), so it cannot
        // fire after a fix; other calls' tasks on the shared main handler stay.
        mainHandler.removeCallbacksAndMessages(listener)
        try { listener?.let { lm.removeUpdates(it) } } catch (_: Exception) {}
    }

    private fun resolveCity(activity: Activity, lng: Double, lat: Double, onDone: (String?) -> Unit) {
        // getFromLocation blocks, so it runs off the main thread. The result is posted back to
        // mainHandler.
        Thread {
            var city: String? = null
            try {
                @Suppress("DEPRECATION")
                val list = Geocoder(activity, Locale.CHINA).getFromLocation(lat, lng, 1)
                if (!list.isNullOrEmpty()) city = list[0]?.locality
            } catch (_: Exception) {}

            val normalized = normalize(city)
            if (normalized != null) {
                saveCity(activity, normalized, lng, lat)
                mainHandler.post { onDone(normalized) }
                return@Thread
            }

            // Geocoder gave nothing usable: fall back to the web page
            mainHandler.post { fetchCityViaWebView(activity, lng, lat, onDone) }
        }.start()
    }

    private fun fetchCityViaWebView(activity: Activity, lng: Double, lat: Double, onDone: (String?) -> Unit) {
        // A WebView cannot usefully be created for a finishing or destroyed activity, so the call
        // ends with null.
        if (activity.isFinishing || activity.isDestroyed) { onDone(null); return }
        var webView: WebView? = null
        var finished = false
        var poller: Runnable? = null

        // This is the single exit for a result, a parse failure and the timeout. The finished flag
        // makes later calls do nothing.
        fun finish(city: String?) {
            if (finished) return; finished = true
            // Also cancels this call's 15 s timeout and any queued poll (posted with the WebView as
            // their token).
            mainHandler.removeCallbacksAndMessages(webView)
            try { webView?.stopLoading() } catch (_: Exception) {}
            try { webView?.destroy() } catch (_: Exception) {}
            onDone(city)
        }

        // The script reads the result key and removes it in one step, so each stored result is
        // consumed once.
        poller = object : Runnable {
            override fun run() {
                if (finished) return
                webView?.evaluateJavascript(
                    "(function(){try{var s=localStorage.getItem('locateCityResult');if(s){localStorage.removeItem('locateCityResult');return s;}}catch(e){}return null;})()"
                ) { raw ->
                    if (finished) return@evaluateJavascript
                    // No result yet: the poller re-posts itself 300 ms later, tagged with the
                    // WebView, so finish also cancels it.
                    if (raw == null || raw == "null") { HandlerCompat.postDelayed(mainHandler, this, webView, 300L); return@evaluateJavascript }
                    var city: String? = null
                    try {
                        // The result arrives JSON-encoded; unwrap a quoted string first
                        val s = if (raw.startsWith("\"") && raw.endsWith("\"")) JSONObject("{\"v\":$raw}").optString("v") else raw
                        // A missing "city" gives "", which normalize turns into null. For example
                        // {"city":"X市"} gives "X". Any non-null raw value ends polling, even one
                        // that is unusable.
                        city = normalize(JSONObject(s).optString("city"))
                    } catch (_: Exception) {}
                    if (city != null) saveCity(activity, city, lng, lat)
                    finish(city)
                }
            }
        }

        val wv = WebView(activity)
        webView = wv
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Polling starts only once a page load finishes, with a 300 ms delay.
                if (!finished) HandlerCompat.postDelayed(mainHandler, poller!!, wv, 300L)
            }
        }
        // This 15 s limit covers both page loading and polling.
        HandlerCompat.postDelayed(mainHandler, { finish(null) }, wv, 15_000L)
        wv.loadUrl("https://www.app-host.example/pages/map/locate.php?lng=$lng&lat=$lat")
    }

    private fun normalize(city: String?): String? {
        if (city.isNullOrEmpty()) return null
        // Removes a single trailing 市 after trimming: " 杭州市 " becomes "杭州", and a bare "市" becomes
        // "", which returns null.
        val c = city.trim().removeSuffix("市")
        return c.ifEmpty { null }
    }

    private fun saveCity(context: Context, city: String, lng: Double, lat: Double) {
        // All four keys are written in one edit, so the timestamp always matches the stored city
        // and coordinates. apply() commits asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CITY, city)
            .putString(KEY_LNG, lng.toString())
            .putString(KEY_LAT, lat.toString())
            .putLong(KEY_TIME, System.currentTimeMillis())
            .apply()
    }
}
