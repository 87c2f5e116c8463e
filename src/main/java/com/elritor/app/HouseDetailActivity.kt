/*
 * Shows one house listing. It reads the listing id from the launching intent, fetches the
 * listing's detail from the server on a background thread, and fills the screen on the UI thread.
 * bind stores the title and publisher id in fields that the consult button's chat intent reads
 * later, so a tap before loading finishes uses 0 and an empty title. Image paths can arrive in
 * several shapes, which parseImages normalises, and each thumbnail opens a full-screen viewer at
 * its own position.
 */
package com.elritor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject

class HouseDetailActivity : AppCompatActivity() {
    private var houseId = 0
    private var publisherId = 0
    private var houseTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_house_detail)
        // A missing extra leaves houseId at 0, and that 0 is still sent in the detail request.
        houseId = intent.getIntExtra("house_id", 0)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnConsult).setOnClickListener {
            // The intent is built inside the lambda, so it takes publisherId and houseTitle as
            // they are when the lambda runs, not as they were during onCreate.
            Ui.consult(this, publisherId, "房源") {
                Intent(this, ChatActivity::class.java)
                    .putExtra("house_id", houseId)
                    .putExtra("user_id", publisherId)
                    .putExtra("title", houseTitle)
            }
        }
        load()
    }

    /**
     * Trims each entry and drops blanks and the literal text "null", so [" a.jpg ", "", "null"]
     * becomes ["a.jpg"].
     */
    private fun parseImagesClean(list: List<String>): List<String> =
        list.map { it.trim() }.filter { it.isNotEmpty() && it != "null" }

    /**
     * Tries three shapes in order: a real JSON array, a string holding a JSON array, and, when
     * that string fails to parse, a comma-separated list.
     */
    private fun parseImages(h: JSONObject): List<String> {
        h.optJSONArray("images")?.let { arr ->
            return parseImagesClean((0 until arr.length()).map { arr.optString(it) })
        }
        // The isNull check keeps JSON null out, and the "null" comparison below catches that text
        // arriving as a plain string.
        val raw = if (!h.isNull("images")) h.optString("images", "") else ""
        if (raw.isNotEmpty() && raw != "null") {
            return try {
                val arr = JSONArray(raw)
                parseImagesClean((0 until arr.length()).map { arr.optString(it) })
            } catch (_: Exception) {
                // For example, "a.jpg,b.jpg" is not valid JSON, so JSONArray throws and the split
                // gives two paths.
                parseImagesClean(raw.split(","))
            }
        }
        return emptyList()
    }

    private fun bindImages(h: JSONObject) {
        val galleryLayout = findViewById<LinearLayout>(R.id.galleryLayout)
        val galleryCard = findViewById<View>(R.id.galleryCard)
        // Clearing first keeps the gallery from doubling if bind runs again.
        galleryLayout.removeAllViews()
        val paths = parseImages(h)
        // Converts dp to pixels, rounding half up; at density 1.5, dp(10) is 10*1.5+0.5=15.5,
        // which truncates to 15.
        val dp = { v: Int -> (v * resources.displayMetrics.density + 0.5f).toInt() }
        paths.forEachIndexed { index, path ->
            val iv = ImageView(this)
            iv.layoutParams = LinearLayout.LayoutParams(dp(280), dp(200)).apply { marginEnd = dp(10) }
            iv.scaleType = ImageView.ScaleType.CENTER_CROP
            iv.setBackgroundColor(0xFFE5E9F2.toInt())
            iv.isClickable = true
            iv.isFocusable = true
            iv.setOnClickListener {
                // Each listener captures its own index, so tapping the third image opens the
                // viewer at index 2.
                openImageViewer(paths, index)
            }
            ImageLoader.load(path, iv)
            galleryLayout.addView(iv)
        }
        galleryCard.visibility = if (paths.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun openImageViewer(urls: List<String>, index: Int) {
        startActivity(
            Intent(this, ImageViewerActivity::class.java)
                .putExtra("urls", urls.toTypedArray())
                .putExtra("index", index)
        )
    }

    private fun load() {
        // The request runs off the main thread. A nonzero code shows the server message, or the
        // fallback text. A response without a data object leaves the screen unchanged.
        Thread {
            val res = ApiClient.post("api/house.php", mapOf("action" to "detail", "id" to houseId.toString()))
            runOnUiThread {
                if (res.optInt("code") != 0) {
                    Toast.makeText(this, res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val h = res.optJSONObject("data") ?: return@runOnUiThread
                bind(h)
            }
        }.start()
    }

    private fun bind(h: JSONObject) {
        houseTitle = safeStr(h, "title", "房源详情")
        publisherId = h.optInt("user_id", 0)
        bindImages(h)

        findViewById<TextView>(R.id.tvTitle).text = houseTitle
        findViewById<TextView>(R.id.tvName).text = houseTitle

        // A missing deal_type counts as 1, which gets the sale badge and colour; any other value
        // gets the rent badge.
        val dealType = h.optInt("deal_type", 1)
        Ui.setBadge(
            findViewById(R.id.tvDeal),
            if (dealType == 1) "出售" else "出租",
            if (dealType == 1) 0xFF337AB7.toInt() else 0xFF5CB85C.toInt()
        )
        val price = h.optDouble("price", 0.0)
        // A price of zero or less shows as negotiable. Otherwise, sale prices get a 万 suffix and
        // rent prices 元/月.
        findViewById<TextView>(R.id.tvPrice).text = when {
            price <= 0 -> "面议"
            dealType == 1 -> "${HousesFragment.trimNum(price)}万"
            else -> "${HousesFragment.trimNum(price)}元/月"
        }

        // Each spec piece is added only when present, so the joined text never shows an empty slot
        // between separators.
        val specParts = mutableListOf<String>()
        safeStr(h, "layout").let { if (it.isNotEmpty()) specParts += it }
        if (h.optDouble("area", 0.0) > 0) specParts += "${HousesFragment.trimNum(h.optDouble("area", 0.0))}㎡"
        safeStr(h, "floor").let { if (it.isNotEmpty()) specParts += "${it}层" }
        safeStr(h, "face").let { if (it.isNotEmpty()) specParts += it }
        findViewById<TextView>(R.id.tvSpec).text = if (specParts.isEmpty()) "-" else specParts.joinToString(" · ")

        val addr = listOf(safeStr(h, "city_name"), safeStr(h, "district_name"), safeStr(h, "estate_name"))
            .filter { it.isNotEmpty() }.joinToString(" · ")
        findViewById<TextView>(R.id.tvAddr).text = addr.ifEmpty { "-" }

        // The button shows if any address field or the combined city/district/estate text is
        // non-empty, but the map page is addressed by houseId alone.
        val hasAddress = safeStr(h, "estate_address").isNotEmpty() ||
            safeStr(h, "address").isNotEmpty() ||
            addr.isNotEmpty()
        val btnMap = findViewById<TextView>(R.id.btnMap)
        btnMap.visibility = if (hasAddress) View.VISIBLE else View.GONE
        btnMap.setOnClickListener {
            startActivity(
                Intent(this, MapViewerActivity::class.java)
                    .putExtra(MapViewerActivity.EXTRA_PATH, "pages/map/house.php?id=$houseId")
                    .putExtra(MapViewerActivity.EXTRA_TITLE, "位置")
            )
        }

        // Labelled detail lines, one per line, with "-" when none are present.
        val detailParts = mutableListOf<String>()
        safeStr(h, "property_type_text").let { if (it.isNotEmpty()) detailParts += "类型：$it" }
        safeStr(h, "estate_name").let { if (it.isNotEmpty()) detailParts += "小区：$it" }
        safeStr(h, "estate_address").let { if (it.isNotEmpty()) detailParts += "地址：$it" }
        safeStr(h, "build_year").let { if (it.isNotEmpty()) detailParts += "建成年代：$it" }
        findViewById<TextView>(R.id.tvDetail).text = if (detailParts.isEmpty()) "-" else detailParts.joinToString("\n")

        val content = safeStr(h, "content")
        findViewById<TextView>(R.id.tvContent).text = content.ifEmpty { "暂无描述" }

        // An empty contact name falls back to the generic owner label.
        findViewById<TextView>(R.id.tvContact).text = safeStr(h, "contact_name").ifEmpty { "业主" }
        Ui.addContactRows(findViewById(R.id.contactList), h.optJSONArray("contact_items"))
    }
}
