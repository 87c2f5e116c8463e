/*
 * Shows the user's favorited houses in a list and lets them remove one. On every resume, load
 * posts a favorites request on a background thread. It then rebuilds the shared favorites list on
 * the UI thread from the response's data.list array and tells the adapter to redraw. FavAdapter
 * reads that same list to render rows. Each row's remove button asks for confirmation, posts a
 * removal request and, on success, calls load again so the list matches the server.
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
import org.json.JSONObject

class FavoritesFragment : Fragment() {

    /**
     * Written by load and read by FavAdapter; both happen only on the UI thread, so the adapter
     * never sees a partly rebuilt list.
     */
    private val favorites = mutableListOf<Favorite>()
    private lateinit var adapter: FavAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_favorites, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = FavAdapter()
        val rv = view.findViewById<RecyclerView>(R.id.rvList)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloading here refreshes the list each time the fragment returns to the foreground; only
        // page 1 is ever requested.
        load()
    }

    private fun load() {
        Thread {
            val res = ApiClient.post("api/user.php", mapOf("action" to "favorites", "page" to "1"))
            activity?.runOnUiThread {
                // The fragment may have been detached while the request ran, and requireContext
                // would then throw, so the result is dropped.
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    // A missing data object or list counts as empty, so old rows are still cleared
                    // and the empty label is shown.
                    val list = res.optJSONObject("data")?.optJSONArray("list") ?: JSONArray()
                    favorites.clear()
                    for (i in 0 until list.length()) {
                        // Entries that are not JSON objects are skipped instead of failing the
                        // whole load.
                        val o = list.optJSONObject(i) ?: continue
                        favorites.add(Favorite(
                            o.optInt("house_id"),
                            safeStr(o, "title", "房源已失效"),
                            safeStr(o, "estate_name"),
                            o.optDouble("area", 0.0),
                            o.optDouble("price", 0.0),
                            o.optInt("room", 0),
                            o.optInt("hall", 0),
                            safeStr(o, "face"),
                            safeStr(o, "create_time")
                        ))
                    }
                    // A full-set notify is used because every item may have changed.
                    adapter.notifyDataSetChanged()
                    // The view can already be gone, so the empty-label update is null-safe.
                    view?.findViewById<TextView>(R.id.tvEmpty)?.visibility =
                        if (favorites.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    // Any non-zero code shows the server message, or a fallback when none is
                    // given.
                    Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun remove(f: Favorite) {
        AlertDialog.Builder(requireContext())
            .setTitle("取消收藏")
            .setMessage("确定取消收藏「${f.title}」吗？")
            .setNegativeButton("再想想", null)
            .setPositiveButton("取消收藏") { _, _ ->
                Thread {
                    val res = ApiClient.post("api/user.php",
                        mapOf("action" to "removeFavorite", "house_id" to f.houseId.toString()))
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        if (res.optInt("code") == 0) {
                            Toast.makeText(requireContext(), "已取消收藏", Toast.LENGTH_SHORT).show()
                            // Reloads from the server instead of removing the item locally.
                            load()
                        } else {
                            Toast.makeText(requireContext(), res.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    inner class FavAdapter : RecyclerView.Adapter<FavAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvInfo: TextView = v.findViewById(R.id.tvInfo)
            val btnRemove: Button = v.findViewById(R.id.btnRemove)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false))

        override fun getItemCount() = favorites.size

        /**
         * Builds the info line from the parts that have values. For example, room 2, hall 0, area
         * 0, price 0, no estate name and no face gives the room text and the negotiable-price text
         * joined by a dot. The price part is always added.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            val f = favorites[position]
            holder.tvTitle.text = f.title
            holder.tvTime.text = "收藏于 ${f.createTime}"
            val parts = mutableListOf<String>()
            if (f.estateName.isNotEmpty()) parts.add(f.estateName)
            if (f.room > 0) parts.add("${f.room}室${if (f.hall > 0) "${f.hall}厅" else ""}")
            if (f.area > 0) parts.add("${HousesFragment.trimNum(f.area)}㎡")
            parts.add(if (f.price <= 0) "面议" else "${HousesFragment.trimNum(f.price)}万")
            if (f.face.isNotEmpty()) parts.add(f.face)
            holder.tvInfo.text = parts.joinToString(" · ")
            // The listener is replaced on every bind, so a recycled row removes the favorite it
            // currently shows.
            holder.btnRemove.setOnClickListener { remove(f) }
        }
    }

    /**
     * Holds one row from the response; numeric fields default to zero when the server omits them.
     */
    data class Favorite(val houseId: Int, val title: String, val estateName: String, val area: Double,
                        val price: Double, val room: Int, val hall: Int, val face: String, val createTime: String)
}
