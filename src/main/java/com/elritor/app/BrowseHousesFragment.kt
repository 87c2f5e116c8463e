/*
 * Shows a paged list of public house listings from api/house.php, filtered by a type tab and an
 * optional keyword. Tab clicks and searches update the filter fields and call load(true), which
 * clears the list and starts again from page 1. The More button calls load(false) to append the
 * next page. Each request runs on a background thread and hands its reply back to the UI thread,
 * which appends rows to the shared houses list that the inner adapter reads. Tapping a row opens
 * HouseDetailActivity with the listing id.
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

/** 公开房源浏览流：类型 tab + 关键词搜索 */
class BrowseHousesFragment : Fragment() {

    /**
     * A dealType of 1 is shown as a sale, and any other value as a rental. The parser fills in 1
     * when the field is missing.
     */
    data class PubHouse(
        val id: Int, val title: String, val dealType: Int, val layout: String,
        val price: Double, val area: Double, val estateName: String,
        val districtName: String, val cityName: String, val createTime: String
    )

    /**
     * The adapter reads this list directly. It is only changed on the UI thread, and each change
     * is followed by a notify call.
     */
    private val houses = mutableListOf<PubHouse>()
    private lateinit var adapter: HouseAdapter
    private var page = 1
    private var hasMore = false
    private var loading = false
    private var loadSeq = 0      // 最近一次请求的序号
    private var dealType = 0     // 0 全部 1 出售 2 出租
    private var pageType = ""    // '' / second / rent / new
    private var keyword = ""
    /**
     * Index of the highlighted tab, from 0 to 3, matching tabAll, tabSecond, tabRent and tabNew.
     * setTab derives dealType and pageType from it.
     */
    private var activeTab = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        inflater.inflate(R.layout.fragment_browse, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = HouseAdapter()
        view.findViewById<RecyclerView>(R.id.rvList).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.rvList).adapter = adapter
        view.findViewById<Button>(R.id.btnSearch).setOnClickListener { doSearch() }
        view.findViewById<EditText>(R.id.etKeyword).setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        view.findViewById<TextView>(R.id.tabAll).setOnClickListener { setTab(0) }
        view.findViewById<TextView>(R.id.tabSecond).setOnClickListener { setTab(1) }
        view.findViewById<TextView>(R.id.tabRent).setOnClickListener { setTab(2) }
        view.findViewById<TextView>(R.id.tabNew).setOnClickListener { setTab(3) }
        view.findViewById<Button>(R.id.btnMore).setOnClickListener { load(false) }
        // Paints the initial highlight for tab 0 before the first page is fetched.
        updateTabs()
        load(true)
    }

    private fun doSearch() {
        // A blank or cleared box yields "", so the keyword parameter is left out of the next
        // request.
        keyword = view?.findViewById<EditText>(R.id.etKeyword)?.text?.toString()?.trim() ?: ""
        load(true)
    }

    private fun setTab(tab: Int) {
        // Tapping the tab that is already active does nothing, so it does not reload.
        if (activeTab == tab) return
        activeTab = tab
        // The "new" tab (3) keeps dealType at 0, so it sends type=new and no deal_type.
        dealType = when (tab) { 1 -> 1; 2 -> 2; else -> 0 }
        pageType = when (tab) { 1 -> "second"; 2 -> "rent"; 3 -> "new"; else -> "" }
        updateTabs()
        load(true)
    }

    private fun updateTabs() {
        val v = view ?: return
        listOf(0 to v.findViewById<TextView>(R.id.tabAll), 1 to v.findViewById<TextView>(R.id.tabSecond),
            2 to v.findViewById<TextView>(R.id.tabRent), 3 to v.findViewById<TextView>(R.id.tabNew)).forEach { (idx, tv) ->
            if (idx == activeTab) {
                tv.setTextColor(Color.WHITE)
                tv.setBackgroundResource(R.drawable.badge)
                (tv.background as? GradientDrawable)?.setColor(0xFF00B4B4.toInt())
            } else {
                tv.setTextColor(Color.parseColor("#999999"))
                tv.background = null
            }
        }
    }

    private fun load(reset: Boolean) {
        // "More" asked for while a request is in flight is dropped, not queued. A reset (tab change
        // or search) always runs, and the reply of a request that a later one overtook is dropped.
        if (loading && !reset) return
        loading = true
        // Each request captures its own number, and the reply handler compares it with loadSeq to
        // spot newer requests.
        val seq = ++loadSeq
        if (reset) {
            // Notifying right after clear keeps the RecyclerView from holding positions beyond the
            // emptied list while the request is pending.
            page = 1; houses.clear(); adapter.notifyDataSetChanged()
            view?.findViewById<TextView>(R.id.tvEmpty)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.btnMore)?.visibility = View.GONE
        }
        val params = mutableMapOf("action" to "list", "page" to page.toString())
        if (dealType > 0) params["deal_type"] = dealType.toString()
        if (pageType.isNotEmpty()) params["type"] = pageType
        if (keyword.isNotEmpty()) params["keyword"] = keyword

        // The network call runs off the main thread. If the fragment has no activity when it
        // returns, the reply block is never posted.
        Thread {
            val res = ApiClient.post("api/house.php", params)
            activity?.runOnUiThread {
                // A reply that was overtaken returns before touching loading, so the flag tracks
                // only the newest request.
                if (seq != loadSeq) return@runOnUiThread
                // The flag is cleared before the isAdded check, so a reply that reaches a detached
                // fragment still frees later loads.
                loading = false
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") != 0) {
                    Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                // Without a data object the page counter is not advanced, so More requests the
                // same page again.
                val data = res.optJSONObject("data") ?: return@runOnUiThread
                // A missing list counts as an empty page, but paging and visibility are still
                // updated.
                val list = data.optJSONArray("list") ?: JSONArray()
                for (i in 0 until list.length()) {
                    val o = list.optJSONObject(i) ?: continue
                    houses.add(
                        PubHouse(
                            o.optInt("id"), o.safeStr("title", "未命名房源"), o.optInt("deal_type", 1),
                            o.safeStr("layout"), o.optDouble("price", 0.0), o.optDouble("area", 0.0),
                            o.safeStr("estate_name"), o.safeStr("district_name"), o.safeStr("city_name"),
                            o.safeStr("create_time")
                        )
                    )
                }
                // Compares the page just received with totalPages. For example, with totalPages 3,
                // page 1 gives true and page 3 gives false. A missing totalPages counts as 1.
                hasMore = page < data.optInt("totalPages", 1)
                // Advances to the next page to request only after a reply is accepted.
                page++
                adapter.notifyDataSetChanged()
                view?.findViewById<TextView>(R.id.tvEmpty)?.visibility =
                    if (houses.isEmpty()) View.VISIBLE else View.GONE
                view?.findViewById<Button>(R.id.btnMore)?.visibility =
                    if (hasMore && houses.isNotEmpty()) View.VISIBLE else View.GONE
            }
        }.start()
    }

    inner class HouseAdapter : RecyclerView.Adapter<HouseAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvDeal: TextView = v.findViewById(R.id.tvDeal)
            val tvInfo: TextView = v.findViewById(R.id.tvInfo)
            val tvAddr: TextView = v.findViewById(R.id.tvAddr)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_browse_house, parent, false))
        /**
         * The count comes straight from the fragment's houses list, so the adapter holds no copy
         * of its own.
         */
        override fun getItemCount() = houses.size
        override fun onBindViewHolder(h: VH, position: Int) {
            val house = houses[position]
            h.tvTitle.text = house.title
            Ui.setBadge(h.tvDeal, if (house.dealType == 1) "出售" else "出租",
                if (house.dealType == 1) 0xFF337AB7.toInt() else 0xFF5CB85C.toInt())
            // A price of zero or less shows 面议. Otherwise sales are shown in 万 and rentals in 元/月,
            // so a sale priced 120 reads "120万".
            val priceText = if (house.price <= 0) "面议"
                else if (house.dealType == 1) "${HousesFragment.trimNum(house.price)}万"
                else "${HousesFragment.trimNum(house.price)}元/月"
            h.tvInfo.text = "${if (house.layout.isEmpty()) "-" else house.layout} · ${HousesFragment.trimNum(house.area)}㎡ · $priceText"
            // Empty parts are dropped before joining. City "A", an empty district and estate "B"
            // give "A · B", and three empty parts give "-".
            h.tvAddr.text = listOf(house.cityName, house.districtName, house.estateName).filter { it.isNotEmpty() }
                .joinToString(" · ").ifEmpty { "-" }
            h.tvTime.text = house.createTime
            // The listener captures the id of the house bound at this moment, and the detail
            // screen receives it as the house_id extra.
            h.itemView.setOnClickListener {
                startActivity(Intent(requireContext(), HouseDetailActivity::class.java).putExtra("house_id", house.id))
            }
        }
    }
}
