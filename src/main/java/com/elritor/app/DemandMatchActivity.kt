/*
 * Shows the houses matched to one buying demand, with each card's met and unmet conditions.
 * onCreate reads the demand id and title from the intent, attaches the adapter to the list, then
 * calls load. load fetches matches on a worker thread and rebuilds the shared houses list on the
 * UI thread. The adapter renders each entry with a coloured score badge and coloured ✓/✗ tags.
 * Tapping a card opens HouseDetailActivity with that house's id.
 */
package com.elritor.app

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray

/**
 * 买房需求匹配房源，展示匹配理由（✓）与未满足条件（✗）。点卡片进详情；进入即标记已读。
 */
class DemandMatchActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent has no "demand_id" extra; both requests send it as a string.
     */
    private var demandId = 0
    /**
     * Read by the adapter and rewritten by load, but only inside runOnUiThread, so item counts and
     * contents change on one thread.
     */
    private val houses = mutableListOf<MatchHouse>()
    private lateinit var adapter: MatchAdapter

    /**
     * addr is the non-empty district, estate and city names joined by " · "; time keeps only the
     * first ten characters of create_time.
     */
    data class MatchHouse(val id: Int, val title: String, val score: Int, val layout: String,
        val areaText: String, val priceText: String, val addr: String, val time: String,
        val reasons: List<String>, val misses: List<String>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demand_match)
        demandId = intent.getIntExtra("demand_id", 0)
        findViewById<TextView>(R.id.tvTitle).text = intent.getStringExtra("title") ?: "匹配房源"
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        adapter = MatchAdapter()
        findViewById<RecyclerView>(R.id.rvList).apply {
            layoutManager = LinearLayoutManager(this@DemandMatchActivity)
            adapter = this@DemandMatchActivity.adapter
        }
        /**
         * Runs after the adapter is attached, so the later notifyDataSetChanged has a list to
         * refresh.
         */
        load()
    }

    private fun load() {
        Thread {
            val res = ApiClient.post("api/demand.php", mapOf(
                "action" to "matches", "id" to demandId.toString(), "limit" to "20"))
            // This only posts the UI update; the mark-read request after it runs at once on the
            // worker thread, whatever the response code was.
            runOnUiThread {
                // Code 0 means success; otherwise a toast shows the server message, or "匹配失败" if
                // there is none.
                if (res.optInt("code") == 0) {
                    // A missing data object leaves the previous list and summary untouched.
                    val data = res.optJSONObject("data") ?: return@runOnUiThread
                    findViewById<TextView>(R.id.tvSummary).text =
                        "共匹配到 ${data.optInt("total")} 套房源，按匹配度排序"
                    // A missing list counts as empty, so the list clears and the empty view shows.
                    val arr: JSONArray = data.optJSONArray("list") ?: JSONArray()
                    houses.clear()
                    for (i in 0 until arr.length()) {
                        // Entries that are not JSON objects are skipped silently.
                        val o = arr.optJSONObject(i) ?: continue
                        // For example, district "A", no estate name and city "C" give addr "A ·
                        // C".
                        houses.add(MatchHouse(
                            o.optInt("id"),
                            o.safeStr("title", "未命名房源"),
                            o.optInt("match_score", 0),
                            o.safeStr("layout"),
                            o.safeStr("area_text"),
                            o.safeStr("price_text"),
                            listOf(o.safeStr("district_name"), o.safeStr("estate_name"), o.safeStr("city_name"))
                                .filter { it.isNotEmpty() }.joinToString(" · "),
                            o.safeStr("create_time").take(10),
                            jsonList(o.optJSONArray("match_reasons")),
                            jsonList(o.optJSONArray("match_misses"))))
                    }
                    // A full refresh, because the whole list was replaced.
                    adapter.notifyDataSetChanged()
                    findViewById<TextView>(R.id.tvEmpty).visibility =
                        if (houses.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    Toast.makeText(this, res.optString("message", "匹配失败"), Toast.LENGTH_SHORT).show()
                }
            }
            // 加载后将匹配结果标记为已读
            ApiClient.post("api/demand.php", mapOf(
                "action" to "markMatchRead", "demand_id" to demandId.toString()))
        }.start()
    }

    /**
     * Drops JSON nulls, empty strings and the literal text "null"; for example ["a", null, "",
     * "null"] becomes ["a"]. A null array gives an empty list.
     */
    private fun jsonList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { if (arr.isNull(it)) null else arr.optString(it, "") }
            .filter { it.isNotEmpty() && it != "null" }
    }

    inner class MatchAdapter : RecyclerView.Adapter<MatchAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvScore: TextView = v.findViewById(R.id.tvScore)
            val tvMeta: TextView = v.findViewById(R.id.tvMeta)
            val tvPrice: TextView = v.findViewById(R.id.tvPrice)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvTags: TextView = v.findViewById(R.id.tvTags)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_match_house, parent, false))
        override fun getItemCount() = houses.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val house = houses[position]
            holder.tvTitle.text = house.title
            // Scores of 80 and above show green, 60–79 amber, and anything lower grey; for
            // example, 70 is amber.
            val color = when { house.score >= 80 -> 0xFF5CB85C.toInt(); house.score >= 60 -> 0xFFF0AD4E.toInt(); else -> 0xFF888888.toInt() }
            Ui.setBadge(holder.tvScore, "${house.score}%", color)
            // Empty parts are left out, and the line shows "-" when all three are empty.
            holder.tvMeta.text = listOf(house.layout, house.areaText, house.addr).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "-" }
            holder.tvPrice.text = house.priceText.ifEmpty { "面议" }
            holder.tvTime.text = house.time
            // 理由 ✓ 绿色，未满足 ✗ 红色，前几条
            val sb = SpannableStringBuilder()
            val okColor = 0xFF5CB85C.toInt()
            val badColor = 0xFFB85C5C.toInt()
            // At most three reasons and then two misses are shown. Each span starts at the length
            // recorded before the append, so it colours the mark, the text and the two trailing
            // spaces.
            house.reasons.take(3).forEach { r ->
                val s = sb.length; sb.append("✓$r  "); sb.setSpan(ForegroundColorSpan(okColor), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            house.misses.take(2).forEach { m ->
                val s = sb.length; sb.append("✗$m  "); sb.setSpan(ForegroundColorSpan(badColor), s, sb.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // The builder is empty only when the house has no reasons and no misses.
            holder.tvTags.text = if (sb.isEmpty()) "未设置匹配条件" else sb
            // The listener is set again on every bind, so a recycled view opens the id of the
            // house it now shows.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@DemandMatchActivity, HouseDetailActivity::class.java)
                    .putExtra("house_id", house.id))
            }
        }
    }
}
