/*
 * Shows published housing demands page by page from api/demand.php, filtered by a type tab and a
 * keyword, and opens a detail screen for a tapped row. The tab, search and More controls all call
 * load, which posts on a background thread and then parses the reply on the UI thread. The parsed
 * rows are appended to the shared demands list, which the adapter reads directly. The fields page,
 * hasMore, loading and loadSeq are shared between load and its reply callback. A reset clears the
 * list before its request is sent.
 */
package com.elritor.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 求房查看：筛选 求租/求购 + 关键词，分页列出需求，
 * 可跳转需求详情页。
 */
class BrowseDemandsFragment : Fragment() {

    data class PubDemand(
        val id: Int, val userId: Int, val title: String, val demandType: Int,
        val areaMin: Double, val areaMax: Double, val priceMin: Double, val priceMax: Double,
        val roomMin: Int, val roomMax: Int, val content: String,
        val cityName: String, val districtName: String, val estateName: String,
        val contactName: String, val contactItems: JSONArray?, val createTime: String,
    )

    /**
     * A value of 0 leaves demand_type out of the request; 1 and 2 are sent as they are.
     */
    private var demandType = 0       // 0=全部 1=求购 2=求租
    private var keyword = ""
    /**
     * This is the next page to request: it is set to 1 on reset and advanced only after a
     * successful reply.
     */
    private var page = 1
    /**
     * This is derived from the server's totalPages in the load callback and controls whether the
     * More button is shown.
     */
    private var hasMore = false
    private var loading = false
    private var loadSeq = 0          // 最近一次请求的序号
    /**
     * This list is changed only on the UI thread, cleared in load and filled in the runOnUiThread
     * block, so the adapter never reads it mid-update.
     */
    private val demands = ArrayList<PubDemand>()
    private lateinit var adapter: DemandAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_browse_demands, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = DemandAdapter()
        view.findViewById<RecyclerView>(R.id.rvList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@BrowseDemandsFragment.adapter
        }
        view.findViewById<Button>(R.id.btnSearch).setOnClickListener { doSearch() }
        view.findViewById<EditText>(R.id.etKeyword).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        view.findViewById<TextView>(R.id.tabAll).setOnClickListener { switchType(0) }
        view.findViewById<TextView>(R.id.tabBuy).setOnClickListener { switchType(1) }
        view.findViewById<TextView>(R.id.tabRent).setOnClickListener { switchType(2) }
        view.findViewById<Button>(R.id.btnMore).setOnClickListener { load(reset = false) }
        updateTabs()
        load(reset = true)
    }

    private fun doSearch() {
        // The keyword is trimmed, so a blank entry becomes empty and the keyword parameter is left
        // out of the request.
        keyword = view?.findViewById<EditText>(R.id.etKeyword)?.text?.toString()?.trim().orEmpty()
        load(reset = true)
    }

    private fun switchType(t: Int) {
        // Tapping the tab that is already selected does nothing, so it triggers no reload.
        if (demandType == t) return
        demandType = t; updateTabs(); load(reset = true)
    }

    private fun updateTabs() {
        val v = view ?: return
        listOf(0 to v.findViewById<TextView>(R.id.tabAll), 1 to v.findViewById<TextView>(R.id.tabBuy), 2 to v.findViewById<TextView>(R.id.tabRent)).forEach { (t, tv) ->
            if (t == demandType) {
                // The badge background is recoloured only when it is a GradientDrawable; otherwise
                // it keeps its own colour.
                tv.setTextColor(Color.WHITE); tv.setBackgroundResource(R.drawable.badge)
                (tv.background as? GradientDrawable)?.setColor(0xFF00B4B4.toInt())
            } else { tv.setTextColor(Color.parseColor("#999999")); tv.background = null }
        }
    }

    private fun load(reset: Boolean) {
        // "More" asked for while a request is in flight is dropped, not queued. A reset (tab change
        // or search) always runs, and the reply of a request that a later one overtook is dropped.
        if (loading && !reset) return
        loading = true
        // Each request takes a fresh sequence number, and the callback compares it with loadSeq to
        // tell whether a newer request has replaced it.
        val seq = ++loadSeq
        if (reset) {
            // The old rows are cleared at once, so results from the previous filter never stay on
            // screen while the new page loads.
            page = 1; demands.clear(); adapter.notifyDataSetChanged()
            view?.findViewById<TextView>(R.id.tvEmpty)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.btnMore)?.visibility = View.GONE
        }
        val params = mutableMapOf("action" to "list", "page" to page.toString())
        if (demandType > 0) params["demand_type"] = demandType.toString()
        if (keyword.isNotEmpty()) params["keyword"] = keyword

        Thread {
            val res = ApiClient.post("api/demand.php", params)
            activity?.runOnUiThread {
                // Example: a reset starts request 3 while request 2 is pending; the reply for 2
                // sees loadSeq 3 and is dropped, leaving loading true for request 3.
                if (seq != loadSeq) return@runOnUiThread
                loading = false
                if (!isAdded) return@runOnUiThread
                // On an error code, page is not advanced, so pressing More asks for the same page
                // again.
                if (res.optInt("code") != 0) { Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show(); return@runOnUiThread }
                val d = res.optJSONObject("data") ?: return@runOnUiThread
                val arr = d.optJSONArray("list") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    demands.add(PubDemand(
                        o.optInt("id"), o.optInt("user_id"), safeStr(o, "title", "未命名需求"), o.optInt("demand_type", 1),
                        optD(o, "area_min"), optD(o, "area_max"), optD(o, "price_min"), optD(o, "price_max"),
                        o.optInt("room_min", 0), o.optInt("room_max", 0), safeStr(o, "content"),
                        safeStr(o, "city_name"), safeStr(o, "district_name"), safeStr(o, "estate_name"),
                        safeStr(o, "contact_display_name", "需求人"), o.optJSONArray("contact_items"), safeStr(o, "create_time")))
                }
                // Example: with page 1 and totalPages 3, hasMore becomes true and page becomes 2.
                // A missing totalPages counts as 1, so no further pages are offered.
                hasMore = page < d.optInt("totalPages", 1)
                page++
                adapter.notifyDataSetChanged()
                view?.findViewById<TextView>(R.id.tvEmpty)?.visibility = if (demands.isEmpty()) View.VISIBLE else View.GONE
                // The More button needs both another page and at least one row; an empty result
                // shows only the empty notice.
                view?.findViewById<Button>(R.id.btnMore)?.visibility = if (hasMore && demands.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }.start()
    }

    /**
     * A null or missing bound becomes 0.0, which the adapter treats as an unset bound.
     */
    private fun optD(o: JSONObject, k: String): Double = if (o.isNull(k)) 0.0 else o.optDouble(k, 0.0)

    private fun openDetail(d: PubDemand) {
        startActivity(Intent(requireContext(), DemandDetailActivity::class.java).putExtra("demand_id", d.id))
    }

    inner class DemandAdapter : RecyclerView.Adapter<DemandAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvType: TextView = v.findViewById(R.id.tvType)
            val tvInfo: TextView = v.findViewById(R.id.tvInfo)
            val tvContent: TextView = v.findViewById(R.id.tvContent)
            val tvAddr: TextView = v.findViewById(R.id.tvAddr)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val btnDetail: Button = v.findViewById(R.id.btnDetail)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_browse_demand, parent, false))

        override fun getItemCount() = demands.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val d = demands[pos]
            h.tvTitle.text = d.title
            // Any type other than 1 gets the rent badge.
            Ui.setBadge(h.tvType, if (d.demandType == 1) "求购" else "求租", if (d.demandType == 1) 0xFF337AB7.toInt() else 0xFF5CB85C.toInt())

            val parts = ArrayList<String>()
            // A range line is added when either bound is positive, so a row with both bounds at
            // zero shows no area.
            if (d.areaMin > 0 || d.areaMax > 0) parts.add("面积 ${DemandsFragment.rangeText(HousesFragment.trimNum(d.areaMin), HousesFragment.trimNum(d.areaMax))}㎡")
            if (d.priceMin > 0 || d.priceMax > 0) {
                // Buy demands are priced in 万 and rent demands in 元/月.
                val unit = if (d.demandType == 1) "万" else "元/月"
                parts.add("价格 ${DemandsFragment.rangeText(HousesFragment.trimNum(d.priceMin), HousesFragment.trimNum(d.priceMax))}$unit")
            }
            // A roomMax of 0 is shown as 不限: roomMin 2 with roomMax 0 gives "2-不限室", while roomMin
            // 0 with roomMax 3 gives "0-3室".
            if (d.roomMin > 0 || d.roomMax > 0) parts.add("${d.roomMin}-${if (d.roomMax > 0) d.roomMax else "不限"}室")
            h.tvInfo.text = if (parts.isEmpty()) "未设置条件" else parts.joinToString(" · ")

            h.tvContent.text = d.content.ifEmpty { "-" }

            // Empty address parts are dropped before joining, so a row with only a city shows just
            // the city.
            h.tvAddr.text = listOf(d.cityName, d.districtName, d.estateName).filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "-" }
            h.tvTime.text = d.createTime

            // The button and the whole row both open the detail screen, which receives only the
            // demand id.
            h.btnDetail.setOnClickListener { openDetail(d) }
            h.itemView.setOnClickListener { openDetail(d) }
        }
    }
}
