/*
 * Fetches the first page of up to 20 conversations from the message API on a worker thread each
 * time the fragment resumes, then shows them in a RecyclerView filtered by the search box.
 * allConversations keeps the last fetched page and shownConversations holds the filtered subset
 * that ConvAdapter reads. Both lists are changed only on the main thread, and each change is
 * followed by notifyDataSetChanged. Tapping a row opens ChatActivity with that conversation's ids
 * and title.
 */
package com.elritor.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

class MessagesFragment : Fragment() {

    /**
     * One row of the list. targetType is not read from the server; load sets it to "demand" when
     * demandId > 0 and to "house" otherwise.
     */
    data class Conversation(
        val houseId: Int, val demandId: Int, val otherId: Int,
        val otherName: String, val otherRole: Int,
        val title: String, val targetType: String,
        val content: String, val time: String, val unread: Int
    )

    /**
     * Holds the last successful fetch. It is cleared and refilled only when the response code is
     * 0, so a failed load leaves the previous rows in place.
     */
    private val allConversations = mutableListOf<Conversation>()
    /**
     * The adapter's backing list, always rebuilt from allConversations by applyFilter.
     */
    private val shownConversations = mutableListOf<Conversation>()
    private lateinit var adapter: ConvAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_messages, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = ConvAdapter()
        view.findViewById<RecyclerView>(R.id.rvList).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@MessagesFragment.adapter
        }
        // 搜索框：实时过滤
        view.findViewById<EditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs on every edit. Trimming means " Li " matches the same rows as "Li", and
            // whitespace alone shows everything.
            override fun afterTextChanged(s: Editable?) { applyFilter(s?.toString()?.trim() ?: "") }
        })
    }

    override fun onResume() {
        // Refetches each time the fragment comes back to the foreground, for example after
        // ChatActivity closes.
        super.onResume(); load()
    }

    private fun applyFilter(query: String) {
        // Skips the update when the fragment is detached, because adapter and view may be gone.
        if (!isAdded) return
        shownConversations.clear()
        if (query.isEmpty()) {
            shownConversations.addAll(allConversations)
        } else {
            shownConversations.addAll(allConversations.filter {
                // A row matches when the query appears in either the other user's name or the
                // title, ignoring case.
                it.otherName.contains(query, ignoreCase = true) || it.title.contains(query, ignoreCase = true)
            })
        }
        adapter.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.tvEmpty)?.apply {
            // The text depends on whether a query is active, but the view is visible only when the
            // filtered list is empty.
            text = if (query.isEmpty()) "暂无咨询消息" else "没有匹配「$query」的咨询"
            visibility = if (shownConversations.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun load() {
        // The network call must not run on the main thread. The result is posted back through the
        // activity, and if the activity is already null the result is dropped.
        Thread {
            val res = ApiClient.post("api/message.php", mapOf("action" to "list", "page" to "1", "page_size" to "20"))
            activity?.runOnUiThread {
                // The fragment may have been detached while the request was in flight.
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    // A missing data object or list becomes an empty array, which clears the list
                    // instead of failing.
                    val list = res.optJSONObject("data")?.optJSONArray("list") ?: JSONArray()
                    allConversations.clear()
                    for (i in 0 until list.length()) {
                        // Entries that are not JSON objects are skipped without stopping the loop.
                        val o = list.optJSONObject(i) ?: continue
                        allConversations.add(Conversation(
                            o.optInt("house_id"), o.optInt("demand_id"),
                            o.optInt("other_id"), safeStr(o, "other_nickname", "用户"),
                            o.optInt("other_role", 1), safeStr(o, "title", "咨询"),
                            if (o.optInt("demand_id") > 0) "demand" else "house",
                            safeStr(o, "content"), safeStr(o, "create_time"),
                            o.optInt("unread_count", 0)))
                    }
                    // 应用当前搜索过滤
                    val q = view?.findViewById<EditText>(R.id.etSearch)?.text?.toString()?.trim() ?: ""
                    // Reapplies the current search so text typed before the response arrived still
                    // filters the new rows.
                    applyFilter(q)
                } else Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }

    inner class ConvAdapter : RecyclerView.Adapter<ConvAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvAvatar: TextView = v.findViewById(R.id.tvAvatar)
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvRole: TextView = v.findViewById(R.id.tvRole)
            val tvTime: TextView = v.findViewById(R.id.tvTime)
            val tvTitle: TextView = v.findViewById(R.id.tvTitle)
            val tvType: TextView = v.findViewById(R.id.tvType)
            val tvContent: TextView = v.findViewById(R.id.tvContent)
            val tvUnread: TextView = v.findViewById(R.id.tvUnread)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
        override fun getItemCount() = shownConversations.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val c = shownConversations[position]
            Ui.setAvatar(holder.tvAvatar, c.otherName, c.otherId)
            holder.tvName.text = c.otherName
            Ui.setBadge(holder.tvRole, Ui.roleName(c.otherRole), Ui.roleColor(c.otherRole))
            holder.tvTime.text = c.time
            holder.tvTitle.text = c.title
            // The badge colour is chosen from targetType: orange for demand and blue for house.
            if (c.targetType == "demand") Ui.setBadge(holder.tvType, "需求", 0xFFF0AD4E.toInt())
            else Ui.setBadge(holder.tvType, "房源", 0xFF5BC0DE.toInt())
            holder.tvContent.text = c.content
            holder.tvUnread.visibility = if (c.unread > 0) View.VISIBLE else View.GONE
            // Counts above 99 are capped, so 150 shows "99+". A count of 0 hides the badge.
            holder.tvUnread.text = if (c.unread > 99) "99+" else c.unread.toString()
            holder.itemView.setOnClickListener {
                // The other participant's id is passed as "user_id", along with both target ids,
                // one of which may be 0.
                startActivity(Intent(requireContext(), ChatActivity::class.java)
                    .putExtra("house_id", c.houseId).putExtra("demand_id", c.demandId)
                    .putExtra("user_id", c.otherId).putExtra("title", c.title))
            }
        }
    }
}
