/*
 * Shows a contact list that the server filters by the search text, and lets the user log a
 * follow-up note or delete a contact from each row. A change to the search box, a resume, or a
 * successful follow-up or delete calls load. load posts a list request on a new thread and handles
 * the reply on the UI thread. There it rebuilds allContacts, copies it into shownContacts (the
 * list the adapter reads), notifies the adapter and toggles the empty text. The loadSeq counter is
 * shared by all loads, so only the reply to the latest call updates the list.
 */
package com.elritor.app

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray

/**
 * 联系人 Tab：
 * - 搜索框（输入变化即按关键词请求服务端）
 * - RecyclerView 列表（姓名 + 联系方式 + 备注摘要 + 状态徽章）
 * - 每项按钮：跟进（弹窗记一条）、删除
 */
class ContactsFragment : Fragment() {

    /**
     * One row of the list reply. When a key is missing, load uses a default: strings become empty,
     * source becomes "manual", status becomes 1, follow count becomes 0 and isOverdue becomes
     * false.
     */
    data class Contact(
        val id: Int,
        val targetUserId: Int,
        val name: String,
        val phone: String,
        val wechat: String,
        val qq: String,
        val remark: String,
        val tags: String,
        val source: String,
        val status: Int,
        val followCount: Int,
        val nextFollowTime: String,
        val isOverdue: Boolean
    )

    /**
     * Holds every contact parsed from the latest accepted reply. It is cleared and rebuilt on each
     * successful load.
     */
    private val allContacts = mutableListOf<Contact>()
    /**
     * Backs ContactAdapter, which reads its size and items directly, so the adapter must be
     * notified after every change.
     */
    private val shownContacts = mutableListOf<Contact>()
    private lateinit var adapter: ContactAdapter
    /**
     * Each load call increases this on the UI thread. For example, typing "a" then "ab" sends
     * requests 1 and 2; if reply 1 arrives last, its 1 no longer matches 2 and it is ignored.
     */
    private var loadSeq = 0   // 最近一次请求的序号

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter must exist before any load reply arrives, because the reply handler calls
        // notifyDataSetChanged on it.
        adapter = ContactAdapter()
        val rv = view.findViewById<RecyclerView>(R.id.rvList)
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = adapter

        // 搜索输入：每次变化都按关键词重新向服务端加载
        val et = view.findViewById<EditText>(R.id.etSearch)
        // The listener fires on every edit, so each keystroke starts a request. The sequence check
        // in load keeps only the newest reply.
        et.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                load(s?.toString()?.trim().orEmpty())
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs after onViewCreated, so it also covers the first load, and later reloads with the
        // current search text. A missing view gives an empty keyword.
        load(view?.findViewById<EditText>(R.id.etSearch)?.text?.toString()?.trim().orEmpty())
    }

    /**
     * Requests only page 1 with up to 50 contacts. The network call runs on a fresh thread, and
     * every list and view update happens inside runOnUiThread.
     */
    private fun load(keyword: String) {
        // The number is captured before the thread starts, so the callback can compare it with
        // whatever loadSeq holds when the reply arrives.
        val seq = ++loadSeq
        Thread {
            val res = ApiClient.post(
                "api/contact.php",
                mapOf(
                    "action" to "list",
                    "page" to "1",
                    "page_size" to "50",
                    "keyword" to keyword
                )
            )
            // If the activity is gone, the reply is dropped. The isAdded check then guards the
            // requireContext and view calls after the fragment is detached.
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // A reply that a later request overtook is dropped, so the list follows the newest keyword.
                if (seq != loadSeq) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    val data = res.optJSONObject("data")
                    // A missing data object or list counts as an empty list, which clears the
                    // contacts and shows the empty text.
                    val list = data?.optJSONArray("list") ?: JSONArray()
                    allContacts.clear()
                    for (i in 0 until list.length()) {
                        // Entries that are not objects are skipped, so the number of parsed
                        // contacts can be lower than list.length().
                        val o = list.optJSONObject(i) ?: continue
                        allContacts.add(
                            Contact(
                                id = o.optInt("id"),
                                targetUserId = o.optInt("target_user_id"),
                                name = o.optString("name", ""),
                                phone = o.optString("phone", ""),
                                wechat = o.optString("wechat", ""),
                                qq = o.optString("qq", ""),
                                remark = o.optString("remark", ""),
                                tags = o.optString("tags", ""),
                                source = o.optString("source", "manual"),
                                status = o.optInt("status", 1),
                                followCount = o.optInt("follow_count", 0),
                                nextFollowTime = o.optString("next_follow_time", ""),
                                isOverdue = o.optBoolean("is_overdue", false)
                            )
                        )
                    }
                    // 服务端已按 keyword 过滤，这里直接展示全部结果
                    shownContacts.clear()
                    shownContacts.addAll(allContacts)
                    adapter.notifyDataSetChanged()
                    val empty = view?.findViewById<TextView>(R.id.tvEmpty)
                    // This label changes only on success. A failed load keeps the previous rows
                    // and label and shows the server message or a default text.
                    empty?.visibility = if (shownContacts.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    /**
     * The contact passed in is the one captured when the row was bound. Its id is sent with the
     * fixed follow type "other".
     */
    private fun showFollowDialog(c: Contact) {
        val et = EditText(requireContext()).apply {
            hint = "跟进内容（必填，500字内）"
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
            setPadding(48, 32, 48, 32)
        }
        AlertDialog.Builder(requireContext())
            .setTitle("跟进：" + c.name)
            .setView(et)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存") { _, _ ->
                val content = et.text.toString().trim()
                // A blank or whitespace-only note is rejected before any request is sent. The
                // dialog still closes, because a positive button dismisses it.
                if (content.isEmpty()) {
                    Toast.makeText(requireContext(), "请填写跟进内容", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                Thread {
                    val res = ApiClient.post(
                        "api/contact.php",
                        mapOf(
                            "action" to "follow",
                            "contact_id" to c.id.toString(),
                            "follow_type" to "other",
                            "content" to content
                        )
                    )
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        // On success the list is reloaded with the current search text, so the
                        // row's follow count and next follow time come from the server.
                        if (res.optInt("code") == 0) {
                            Toast.makeText(requireContext(), "已记录跟进", Toast.LENGTH_SHORT).show()
                            // 按当前搜索词刷新列表
                            load(view?.findViewById<EditText>(R.id.etSearch)?.text?.toString()?.trim().orEmpty())
                        } else {
                            Toast.makeText(requireContext(), res.optString("message", "保存失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * The local lists are never edited here. The row disappears only through the reload that
     * follows a successful delete.
     */
    private fun delete(c: Contact) {
        AlertDialog.Builder(requireContext())
            .setTitle("删除联系人")
            .setMessage("确定删除「" + c.name.ifEmpty { "未命名联系人" } + "」吗？跟进记录也会一并删除。")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                Thread {
                    val res = ApiClient.post(
                        "api/contact.php",
                        mapOf("action" to "delete", "id" to c.id.toString())
                    )
                    activity?.runOnUiThread {
                        if (!isAdded) return@runOnUiThread
                        if (res.optInt("code") == 0) {
                            Toast.makeText(requireContext(), "已删除", Toast.LENGTH_SHORT).show()
                            load(view?.findViewById<EditText>(R.id.etSearch)?.text?.toString()?.trim().orEmpty())
                        } else {
                            Toast.makeText(requireContext(), res.optString("message", "删除失败"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
            .show()
    }

    /**
     * It is an inner class so it can read shownContacts from the fragment. It keeps no copy of the
     * data.
     */
    inner class ContactAdapter : RecyclerView.Adapter<ContactAdapter.VH>() {
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvAvatar: TextView = v.findViewById(R.id.tvAvatar)
            val tvName: TextView = v.findViewById(R.id.tvName)
            val tvStatus: TextView = v.findViewById(R.id.tvStatus)
            val tvContact: TextView = v.findViewById(R.id.tvContact)
            val tvRemark: TextView = v.findViewById(R.id.tvRemark)
            val btnFollow: Button = v.findViewById(R.id.btnFollow)
            val btnDelete: Button = v.findViewById(R.id.btnDelete)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false)
            return VH(view)
        }
        override fun getItemCount() = shownContacts.size
        override fun onBindViewHolder(holder: VH, position: Int) {
            val c = shownContacts[position]
            Ui.setAvatar(holder.tvAvatar, c.name, c.id)
            holder.tvName.text = c.name.ifEmpty { "未命名联系人" }
            // Status 2 and 3 get their own label and color. Status 1 and any other value fall back
            // to the in-progress badge.
            when (c.status) {
                2 -> Ui.setBadge(holder.tvStatus, "已完成", 0xFF5CB85C.toInt())
                3 -> Ui.setBadge(holder.tvStatus, "已放弃", 0xFF888888.toInt())
                else -> Ui.setBadge(holder.tvStatus, "跟进中", 0xFF337AB7.toInt())
            }
            // 联系方式汇总
            val parts = mutableListOf<String>()
            if (c.phone.isNotEmpty()) parts.add("手机 " + c.phone)
            if (c.wechat.isNotEmpty()) parts.add("微信 " + c.wechat)
            if (c.qq.isNotEmpty()) parts.add("QQ " + c.qq)
            // Only non-empty channels are joined. For example, a contact with phone and QQ set
            // shows two parts separated by " · ". With no channels, a placeholder is shown.
            holder.tvContact.text = if (parts.isEmpty()) "未记录联系方式" else parts.joinToString(" · ")
            // 备注摘要 + 下次跟进时间 + 跟进次数
            val lines = mutableListOf<String>()
            if (c.remark.isNotEmpty()) lines.add(c.remark)
            if (c.nextFollowTime.isNotEmpty()) {
                lines.add("下次跟进：" + c.nextFollowTime + (if (c.isOverdue) "（已到期）" else ""))
            }
            // This line is always added, so the text is never empty, even when the remark and next
            // follow time are blank.
            lines.add("已跟进 " + c.followCount + " 次")
            holder.tvRemark.text = lines.joinToString("\n")
            // The color is set for every row, not only overdue ones, so a recycled view does not
            // keep the overdue color.
            holder.tvRemark.setTextColor(if (c.isOverdue) 0xFFD9534F.toInt() else 0xFF888888.toInt())

            // The listeners capture c, not the position, so each action uses the contact last
            // bound to this holder.
            holder.btnFollow.setOnClickListener { showFollowDialog(c) }
            holder.btnDelete.setOnClickListener { delete(c) }
        }
    }
}
