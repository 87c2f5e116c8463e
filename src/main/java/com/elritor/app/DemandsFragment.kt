/*
 * Lists the user's own demands from api/demand.php in a RecyclerView and lets each one be closed,
 * reopened, deleted, matched or opened in detail. Every request runs on a plain background thread
 * and posts its result back with runOnUiThread, where an isAdded check guards before any view or
 * context is touched. Only load() rebuilds the shared demands list, and the adapter reads that
 * list directly. Status changes and deletions never edit rows locally; on success they call load()
 * again, so the server stays the single source of what is shown.
 */
package com.elritor.app

import android.content.Intent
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
import org.json.JSONObject

/** 我的需求：列表展示本人的需求，支持关闭、重新开启、删除。 */
class DemandsFragment : Fragment() {

    /**
     * One parsed list item; a zero in any area, price or room bound means that bound is unset,
     * which is how onBindViewHolder decides what to print.
     */
    data class MyDemand(
        val id: Int, val title: String, val demandType: Int, val status: Int,
        val areaMin: Double, val areaMax: Double, val priceMin: Double, val priceMax: Double,
        val roomMin: Int, val roomMax: Int, val content: String,
        val cityName: String, val districtName: String, val createTime: String
    )

    /**
     * Backing list read by the adapter by position; it is only cleared and refilled inside
     * runOnUiThread, so reads and writes stay on the main thread.
     */
    private val demands = mutableListOf<MyDemand>()
    /**
     * Assigned in onViewCreated, which runs before onResume, so load() callbacks always find it
     * initialised.
     */
    private lateinit var adapter: DemandAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_demands, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = DemandAdapter()
        val rv = view.findViewById<RecyclerView>(R.id.rvList)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume picks up changes made in the detail or match screens.
        load()
    }

    private fun load() {
        Thread {
            // Only page 1 is ever requested; later pages are not fetched.
            val res = ApiClient.post("api/demand.php", mapOf("action" to "myDemands", "page" to "1"))
            activity?.runOnUiThread {
                // The reply can arrive after the fragment is detached; without this check
                // requireContext() below would throw.
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    // A missing data object or list falls back to an empty array, which clears the
                    // rows and shows the empty view.
                    val list = res.optJSONObject("data")?.optJSONArray("list") ?: JSONArray()
                    demands.clear()
                    for (i in 0 until list.length()) {
                        // Non-object entries are skipped; demand type and status default to 1 when
                        // absent.
                        val o: JSONObject = list.optJSONObject(i) ?: continue
                        demands.add(
                            MyDemand(
                                o.optInt("id"), safeStr(o, "title", "未命名需求"),
                                o.optInt("demand_type", 1), o.optInt("status", 1),
                                optD(o, "area_min"), optD(o, "area_max"),
                                optD(o, "price_min"), optD(o, "price_max"),
                                o.optInt("room_min", 0), o.optInt("room_max", 0),
                                safeStr(o, "content"), safeStr(o, "city_name"),
                                safeStr(o, "district_name"), safeStr(o, "create_time")
                            )
                        )
                    }
                    adapter.notifyDataSetChanged()
                    // view is null once the view is destroyed, so the empty hint is only updated
                    // while it exists.
                    view?.findViewById<TextView>(R.id.tvEmpty)?.visibility =
                        if (demands.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    // On a non-zero code the previous rows stay on screen unchanged.
                    Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * A JSON null gives 0.0; numeric strings such as "85.5" parse to 85.5, and unparseable values
     * also give 0.0.
     */
    private fun optD(o: JSONObject, key: String): Double =
        if (o.isNull(key)) 0.0 else o.optDouble(key, 0.0)

    private fun switchStatus(d: MyDemand) {
        // Only status 1 counts as open; any other value sends "reopen".
        val closing = d.status == 1
        val action = if (closing) "close" else "reopen"
        Thread {
            val res = ApiClient.post("api/demand.php", mapOf("action" to action, "id" to d.id.toString()))
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    Toast.makeText(requireContext(), if (closing) "已关闭" else "已重新生效", Toast.LENGTH_SHORT).show()
                    load()
                } else {
                    Toast.makeText(requireContext(), res.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun deleteDemand(d: MyDemand) {
        // Nothing is sent until the user confirms; the negative button just dismisses.
        AlertDialog.Builder(requireContext())
            .setTitle("删除需求")
            .setMessage("确定删除「${d.title}」吗？该操作不可恢复。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                Thread {
                    val res = ApiClient.post("api/demand.php", mapOf("action" to "delete", "id" to d.id.toString()))
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        if (res.optInt("code") == 0) {
                            Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                            load()
                        } else {
                            Toast.makeText(requireContext(), res.optString("message", "删除失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    companion object {
        /** 区间文本：仅下限→"≥x"，仅上限→"≤x"，否则"x-y"。 */
        fun rangeText(min: String, max: String): String = when {
            // Compares text, so a zero bound must arrive as exactly "0"; for example ("0","200")
            // gives "≤200", ("50","0") gives "≥50", and ("0","0") falls through to "0-0".
            min == "0" && max != "0" -> "≤$max"
            max == "0" && min != "0" -> "≥$min"
            else -> "$min-$max"
        }
    }

    /**
     * Inner so it can read demands and call switchStatus and deleteDemand on the fragment.
     */
    inner class DemandAdapter : RecyclerView.Adapter<DemandAdapter.VH>() {

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvType: TextView = v.findViewById(R.id.tvType)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvInfo: TextView = v.findViewById(R.id.tvInfo)
            val tvContent: TextView = v.findViewById(R.id.tvContent)
            val tvAddr: TextView = v.findViewById(R.id.tvAddr)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val btnMatch: Button = v.findViewById(R.id.btnMatch)
            val btnToggle: Button = v.findViewById(R.id.btnToggle)
            val btnDelete: Button = v.findViewById(R.id.btnDelete)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_demand, parent, false))

        override fun getItemCount() = demands.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val d = demands[position]
            holder.tvTitle.text = d.title
            // A demandType of 1 is labelled as purchase and any other value as rent; the badge
            // colour follows the same test.
            Ui.setBadge(
                holder.tvType,
                if (d.demandType == 1) "求购" else "求租",
                if (d.demandType == 1) 0xFF337AB7.toInt() else 0xFF5CB85C.toInt()
            )
            Ui.setBadge(
                holder.tvStatus,
                if (d.status == 1) "进行中" else "已关闭",
                if (d.status == 1) 0xFF5CB85C.toInt() else 0xFF888888.toInt()
            )

            val parts = mutableListOf<String>()
            // Each condition is added only when at least one of its bounds is positive, so fully
            // unset ranges are left out.
            if (d.areaMin > 0 || d.areaMax > 0)
                parts.add("面积 ${rangeText(HousesFragment.trimNum(d.areaMin), HousesFragment.trimNum(d.areaMax))}㎡")
            if (d.priceMin > 0 || d.priceMax > 0) {
                // The price unit also depends on the type: 万 for purchase, 元/月 for rent.
                val unit = if (d.demandType == 1) "万" else "元/月"
                parts.add("价格 ${rangeText(HousesFragment.trimNum(d.priceMin), HousesFragment.trimNum(d.priceMax))}$unit")
            }
            if (d.roomMin > 0 || d.roomMax > 0)
                // An unset upper room bound prints as 不限, so roomMin 2 and roomMax 0 give "2-不限室",
                // while 0 and 3 give "0-3室".
                parts.add("${d.roomMin}-${if (d.roomMax > 0) d.roomMax else "不限"}室")
            holder.tvInfo.text = if (parts.isEmpty()) "未设置条件" else parts.joinToString(" · ")

            holder.tvContent.text = d.content.ifEmpty { "-" }
            // Empty city or district names are dropped before joining; if both are empty the text
            // is "-".
            holder.tvAddr.text = listOf(d.cityName, d.districtName)
                .filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { "-" }
            holder.tvTime.text = d.createTime

            holder.btnToggle.text = if (d.status == 1) "关闭需求" else "重新生效"

            // Listeners are set again on every bind, so a recycled row always acts on the demand
            // now bound to it.
            holder.btnMatch.setOnClickListener {
                startActivity(
                    Intent(requireContext(), DemandMatchActivity::class.java)
                        .putExtra("demand_id", d.id).putExtra("title", d.title)
                )
            }
            holder.btnToggle.setOnClickListener { switchStatus(d) }
            holder.btnDelete.setOnClickListener { deleteDemand(d) }
            // The detail screen receives only the id, whereas the match screen also gets the
            // title.
            holder.itemView.setOnClickListener {
                startActivity(
                    Intent(requireContext(), DemandDetailActivity::class.java)
                        .putExtra("demand_id", d.id)
                )
            }
        }
    }
}
