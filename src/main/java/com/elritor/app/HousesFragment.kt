/*
 * Shows the current user's own house listings as cards, loaded from the server each time the
 * fragment resumes. load() runs the request on a background thread, then on the UI thread rebuilds
 * the shared houses list, which the inner adapter reads directly for its count and its cards. The
 * toggle and delete buttons send their own requests and, on success, call load() again, so every
 * change comes back from the server rather than being applied locally. onViewCreated must create
 * the adapter before any load() result arrives, because that result calls notifyDataSetChanged on
 * it.
 */
package com.elritor.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray

/** 房源管理：列表卡片 + 上架/下架 + 删除 */
class HousesFragment : Fragment() {

    /**
     * dealType 1 means sale, with the price shown in 万; any other value means rent, shown per
     * month. Status 1 means listed, and any other value means unlisted.
     */
    data class MyHouse(val id: Int, val title: String, val dealType: Int, val status: Int,
                       val layout: String, val price: Double, val area: Double,
                       val estateName: String, val districtName: String, val cityName: String,
                       val createTime: String)

    private lateinit var adapter: HouseAdapter
    /**
     * Changed only inside runOnUiThread blocks and read by the adapter on the same thread, so the
     * list and the RecyclerView stay in step.
     */
    private val houses = ArrayList<MyHouse>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_houses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = HouseAdapter()
        view.findViewById<RecyclerView>(R.id.rvList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The label is needed because inside apply a bare adapter refers to the RecyclerView's
            // own property.
            adapter = this@HousesFragment.adapter
        }
    }

    /**
     * Reloading on every resume shows current data after returning from another screen.
     */
    override fun onResume() { super.onResume(); load() }

    /**
     * Only page 1 is requested, and each success replaces the whole list.
     */
    private fun load() {
        Thread {
            val res = ApiClient.post("api/house.php", mapOf("action" to "myHouses", "page" to "1"))
            activity?.runOnUiThread {
                // The fragment may have been detached while the request ran, and requireContext
                // would then throw.
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    val data = res.optJSONObject("data")
                    // A success with no data or list clears the cards and shows the empty message.
                    val list = data?.optJSONArray("list") ?: JSONArray()
                    houses.clear()
                    for (i in 0 until list.length()) {
                        // Entries that aren't objects are skipped, and missing deal_type or status
                        // default to 1.
                        val o = list.optJSONObject(i) ?: continue
                        houses.add(MyHouse(
                            o.optInt("id"), safeStr(o, "title", "未命名房源"), o.optInt("deal_type", 1), o.optInt("status", 1),
                            safeStr(o, "layout"), o.optDouble("price", 0.0), o.optDouble("area", 0.0),
                            safeStr(o, "estate_name"), safeStr(o, "district_name"), safeStr(o, "city_name"),
                            safeStr(o, "create_time")
                        ))
                    }
                    adapter.notifyDataSetChanged()
                    view?.findViewById<TextView>(R.id.tvEmpty)?.visibility = if (houses.isEmpty()) View.VISIBLE else View.GONE
                } else Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun toggleStatus(h: MyHouse) {
        // Status 1 becomes 0, and any other status becomes 1.
        val newStatus = if (h.status == 1) 0 else 1
        Thread {
            val res = ApiClient.post("api/house.php", mapOf(
                "action" to "update", "id" to h.id.toString(), "status" to newStatus.toString()))
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    Toast.makeText(requireContext(), if (newStatus == 1) "已上架" else "已下架", Toast.LENGTH_SHORT).show()
                    // Reloading makes the card show the server's stored status.
                    load()
                } else Toast.makeText(requireContext(), res.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    private fun deleteHouse(h: MyHouse) {
        // Nothing is sent until the user confirms. Cancel only closes the dialog.
        AlertDialog.Builder(requireContext())
            .setTitle("删除房源")
            .setMessage("确定删除「${h.title}」吗？该操作不可恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                Thread {
                    val res = ApiClient.post("api/house.php", mapOf("action" to "delete", "id" to h.id.toString()))
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        if (res.optInt("code") == 0) {
                            Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                            load()
                        } else Toast.makeText(requireContext(), res.optString("message", "删除失败"), Toast.LENGTH_SHORT).show()
                    }
                }.start()
            }
            .show()
    }

    inner class HouseAdapter : RecyclerView.Adapter<HouseAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvDeal: TextView = v.findViewById(R.id.tvDeal)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvInfo: TextView = v.findViewById(R.id.tvInfo)
            val tvAddr: TextView = v.findViewById(R.id.tvAddr)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val btnToggle: Button = v.findViewById(R.id.btnToggle)
            val btnDelete: Button = v.findViewById(R.id.btnDelete)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_house, parent, false))
        override fun getItemCount(): Int = houses.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val h = houses[position]
            holder.tvTitle.text = h.title
            // Sale listings get a blue badge, and rentals a green one.
            Ui.setBadge(holder.tvDeal, if (h.dealType == 1) "出售" else "出租", if (h.dealType == 1) 0xFF337AB7.toInt() else 0xFF5CB85C.toInt())
            Ui.setBadge(holder.tvStatus, if (h.status == 1) "已上架" else "已下架", if (h.status == 1) 0xFF5CB85C.toInt() else 0xFF888888.toInt())
            // For example, a sale at 120.0 shows 120万, a rent of 3500.5 shows 3500.5元/月, and any
            // price of 0 or below shows 面议.
            val priceStr = when { h.price <= 0 -> "面议"; h.dealType == 1 -> "${trimNum(h.price)}万"; else -> "${trimNum(h.price)}元/月" }
            holder.tvInfo.text = "${h.layout.ifEmpty { "-" }} · ${trimNum(h.area)}㎡ · $priceStr"
            // Blank parts are dropped, so city 上海, an empty district and estate X give 上海 · X.
            val addr = listOf(h.cityName, h.districtName, h.estateName).filter { it.isNotEmpty() }.joinToString(" · ")
            holder.tvAddr.text = addr.ifEmpty { "-" }
            holder.tvTime.text = h.createTime
            holder.btnToggle.text = if (h.status == 1) "下架" else "上架"
            // Listeners are set again on every bind because holders are recycled. Each one
            // captures the house bound at that moment.
            holder.btnToggle.setOnClickListener { toggleStatus(h) }
            holder.btnDelete.setOnClickListener { deleteHouse(h) }
        }
    }

    companion object {
        /**
         * Whole values lose the decimal part, so 89.0 gives 89 while 89.5 stays 89.5.
         */
        fun trimNum(d: Double): String = if (d == d.toLong().toDouble()) d.toLong().toString() else d.toString()
    }
}
