/*
 * Shows one demand, fetched by the demand_id extra, and offers a chat with its owner. onCreate
 * wires the buttons and starts load, which posts a detail request on a worker thread and passes
 * the data object to bind on the UI thread. bind sets ownerId and demandTitle, which the consult
 * button's intent builder reads later. A click before the reply arrives therefore uses 0 and an
 * empty title.
 */
package com.elritor.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** 需求详情：条件、目标位置、描述与联系方式，可在线咨询需求人。 */
class DemandDetailActivity : AppCompatActivity() {
    private var demandId = 0
    private var ownerId = 0
    private var demandTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demand_detail)
        // A missing extra gives 0, which is still sent as id "0".
        demandId = intent.getIntExtra("demand_id", 0)
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnConsult).setOnClickListener {
            Ui.consult(this, ownerId, "需求") {
                Intent(this, ChatActivity::class.java)
                    .putExtra("demand_id", demandId)
                    .putExtra("user_id", ownerId)
                    .putExtra("title", demandTitle)
            }
        }
        load()
    }

    private fun load() {
        Thread {
            val res = ApiClient.post("api/demand.php", mapOf("action" to "detail", "id" to demandId.toString()))
            runOnUiThread {
                if (res.optInt("code") != 0) {
                    Toast.makeText(this, res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // A success reply without a data object leaves the screen unfilled and shows no
                // toast.
                bind(res.optJSONObject("data") ?: return@runOnUiThread)
            }
        }.start()
    }

    /** 与需求列表相同的区间写法，两端都未设置时为"不限" */
    private fun range(d: JSONObject, minKey: String, maxKey: String, unit: String): String {
        val min = if (d.isNull(minKey)) 0.0 else d.optDouble(minKey, 0.0)
        val max = if (d.isNull(maxKey)) 0.0 else d.optDouble(maxKey, 0.0)
        // Both bounds at or below zero mean no limit. Otherwise both trimmed numbers go to
        // rangeText and the unit is appended, even when one bound is 0.
        if (min <= 0 && max <= 0) return "不限"
        return DemandsFragment.rangeText(HousesFragment.trimNum(min), HousesFragment.trimNum(max)) + unit
    }

    private fun bind(d: JSONObject) {
        demandTitle = safeStr(d, "title", "需求详情")
        ownerId = d.optInt("user_id", 0)
        findViewById<TextView>(R.id.tvTitle).text = demandTitle

        // Type 1 is read as buying and any other value as renting. The same test later picks the
        // price unit, 万 or 元/月.
        val demandType = d.optInt("demand_type", 1)
        Ui.setBadge(findViewById(R.id.tvType), if (demandType == 1) "求购" else "求租",
            if (demandType == 1) 0xFF337AB7.toInt() else 0xFF5CB85C.toInt())
        // A missing status counts as open, and any value other than 1 counts as closed.
        val open = d.optInt("status", 1) == 1
        Ui.setBadge(findViewById(R.id.tvStatus), if (open) "进行中" else "已关闭",
            if (open) 0xFF5CB85C.toInt() else 0xFF888888.toInt())
        findViewById<TextView>(R.id.tvPropertyType).text = safeStr(d, "property_type_text").ifEmpty { "不限" }

        findViewById<TextView>(R.id.tvAreaRange).text = range(d, "area_min", "area_max", "㎡")
        findViewById<TextView>(R.id.tvPriceRange).text =
            range(d, "price_min", "price_max", if (demandType == 1) "万" else "元/月")
        val roomMin = d.optInt("room_min", 0)
        val roomMax = d.optInt("room_max", 0)
        // For example, min 2 and max 0 show "2-不限室", min 0 and max 3 show "0-3室", and both 0 show
        // "不限".
        findViewById<TextView>(R.id.tvRoom).text =
            if (roomMin > 0 || roomMax > 0) "$roomMin-${if (roomMax > 0) roomMax else "不限"}室" else "不限"

        findViewById<TextView>(R.id.tvLocation).text = listOf(safeStr(d, "city_name"), safeStr(d, "district_name"),
            safeStr(d, "estate_name")).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "-" }
        val locationList = findViewById<LinearLayout>(R.id.locationList)
        // Cleared first so the rows from a bind replace any rows already in the list instead of
        // stacking on them.
        locationList.removeAllViews()
        d.optJSONArray("locations")?.let { arr ->
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, and a missing radius shows as 0.
                val loc = arr.optJSONObject(i) ?: continue
                locationList.addView(TextView(this).apply {
                    text = "${safeStr(loc, "address", "已选位置")} · 半径${loc.optInt("radius")}米"
                    setTextColor(ContextCompat.getColor(this@DemandDetailActivity, R.color.textMain))
                })
            }
        }
        findViewById<TextView>(R.id.tvContent).text = safeStr(d, "content").ifEmpty { "暂无描述" }
        findViewById<TextView>(R.id.tvPublishTime).text = safeStr(d, "create_time")

        findViewById<TextView>(R.id.tvContact).text = safeStr(d, "contact_display_name").ifEmpty { "需求人" }
        Ui.addContactRows(findViewById(R.id.contactList), d.optJSONArray("contact_items"))
    }
}
