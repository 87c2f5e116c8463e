package com.elritor.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.util.concurrent.Executors
import okhttp3.OkHttpClient
import okhttp3.Request

/** 轻量图片加载（内存 LRU + 线程池） */
object ImageLoader {
    private val client = OkHttpClient()
    private val executor = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    private val cache = object : LruCache<String, Bitmap>(32 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    fun absUrl(path: String): String {
        if (path.startsWith("http", true)) return path
        return "https://images.example/" + path.trimStart('/')
    }

    fun load(url: String, into: ImageView) {
        val full = absUrl(url)
        // The tag is set on both paths, so an earlier load still running for this view sees that
        // the view has moved on and doesn't overwrite it.
        into.tag = full
        val cached = cache.get(full)
        if (cached != null) { into.setImageBitmap(cached); return }
        // The previous image goes, so a failed load leaves the view empty, not showing another photo.
        into.setImageDrawable(null)
        executor.execute {
            var bmp: Bitmap? = null
            try {
                client.newCall(Request.Builder().url(full).build()).execute().use { resp ->
                    val bytes = resp.body?.bytes()
                    if (bytes != null) bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                }
            } catch (_: Exception) {}
            if (bmp != null) cache.put(full, bmp!!)
            main.post {
                if (into.tag == full && bmp != null) into.setImageBitmap(bmp)
            }
        }
    }
}
