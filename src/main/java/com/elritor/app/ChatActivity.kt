/*
 * Shows a two-person message thread tied to either a house or a demand, with the ids taken from
 * the launching intent. Each send and load runs ApiClient.post on a new thread and returns to the
 * main thread with runOnUiThread, so the shared messages list and the views are changed only on
 * the UI thread. load rebuilds messages from the server's conversation response and calls
 * bindOtherUser to fill the header and info panel. MsgAdapter then draws each message with one of
 * two layouts, chosen by isMe. Polling starts in onResume and stops in onPause, so background
 * refreshes happen only while the activity is in the foreground.
 */
package com.elritor.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject

class ChatActivity : AppCompatActivity() {

    companion object {
        /**
         * Delay in milliseconds between silent refreshes; 3000 means about twenty conversation
         * requests a minute while the screen is visible.
         */
        private const val POLL_INTERVAL = 3000L
    }

    /**
     * One chat bubble; isMe selects the right-hand layout and the local user's name and avatar,
     * and time is shown exactly as the server sent it.
     */
    data class Msg(val content: String, val isMe: Boolean, val time: String)

    private var houseId = 0
    private var demandId = 0
    private var otherUserId = 0
    private val messages = mutableListOf<Msg>()
    private var otherName = ""
    /**
     * Role of the other user, 1 until a response says otherwise; it sets the badge text and color.
     */
    private var otherRole = 1
    private lateinit var adapter: MsgAdapter

    private val pollHandler = Handler(Looper.getMainLooper())
    // Silently reloads the conversation and reschedules itself while the screen is visible
    private val pollTask = object : Runnable {
        override fun run() { load(silent = true); pollHandler.postDelayed(this, POLL_INTERVAL) }
    }

    override fun onResume() { super.onResume(); pollHandler.post(pollTask) }
    /**
     * Callbacks are removed before super.onPause so no further poll is posted once the screen
     * leaves the foreground; a load thread already started still runs to completion.
     */
    override fun onPause() { pollHandler.removeCallbacks(pollTask); super.onPause() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        houseId = intent.getIntExtra("house_id", 0)
        demandId = intent.getIntExtra("demand_id", 0)
        otherUserId = intent.getIntExtra("user_id", 0)
        // Placeholder name shown until bindOtherUser receives a nickname; it is also passed to
        // safeStr as the fallback.
        otherName = "用户$otherUserId"

        findViewById<TextView>(R.id.tvChatName).text = intent.getStringExtra("title") ?: "在线咨询"
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }

        adapter = MsgAdapter()
        findViewById<RecyclerView>(R.id.rvChat).apply {
            layoutManager = LinearLayoutManager(this@ChatActivity)
            adapter = this@ChatActivity.adapter
        }

        val etInput = findViewById<EditText>(R.id.etInput)
        findViewById<Button>(R.id.btnSend).setOnClickListener {
            val content = etInput.text.toString().trim()
            // Whitespace-only input is ignored; clearing the field on the UI thread before the
            // request means a second tap finds it empty and returns here.
            if (content.isEmpty()) return@setOnClickListener
            etInput.setText("")
            Thread {
                val params = mutableMapOf(
                    "action" to "send",
                    "to_user_id" to otherUserId.toString(),
                    "content" to content,
                )
                // A positive demand id wins: with demand 5 and house 3 only demand_id=5 is sent,
                // whereas load always sends both ids.
                if (demandId > 0) params["demand_id"] = demandId.toString()
                else params["house_id"] = houseId.toString()
                val res = ApiClient.post("api/message.php", params)
                runOnUiThread {
                    // A successful send triggers a non-silent reload, which also scrolls to the
                    // newest message.
                    if (res.optInt("code") == 0) load()
                    else Toast.makeText(this, res.optString("message", "发送失败"), Toast.LENGTH_SHORT).show()
                }
            }.start()
        }
        load()
    }

    /**
     * silent hides error toasts and keeps the scroll position unless the message count changed.
     */
    private fun load(silent: Boolean = false) {
        Thread {
            val res = ApiClient.post("api/message.php", mapOf(
                "action" to "conversation",
                "user_id" to otherUserId.toString(),
                "house_id" to houseId.toString(),
                "demand_id" to demandId.toString(),
                "page" to "1",
                "page_size" to "50"
            ))
            runOnUiThread {
                if (res.optInt("code") != 0) {
                    if (!silent) Toast.makeText(this, res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val data = res.optJSONObject("data") ?: return@runOnUiThread
                bindOtherUser(data)
                val arr = data.optJSONArray("messages") ?: JSONArray()
                // The count is taken before clearing so new arrivals can be detected: 12 before
                // and 13 after scrolls to index 12 even during a poll, while 12 and 12 leaves the
                // reader where they are.
                val oldCount = messages.size
                messages.clear()
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so the list can be shorter
                    // than the array.
                    val o = arr.optJSONObject(i) ?: continue
                    messages.add(Msg(
                        content = o.optString("content", ""),
                        isMe = o.optBoolean("is_me", false),
                        time = o.optString("create_time", "")
                    ))
                }
                // The whole list was rebuilt, so every row is rebound rather than updated item by
                // item.
                adapter.notifyDataSetChanged()
                if (messages.size != oldCount || !silent) {
                    findViewById<RecyclerView>(R.id.rvChat).scrollToPosition(messages.size - 1)
                }
            }
        }.start()
    }

    private fun bindOtherUser(data: JSONObject) {
        val u = data.optJSONObject("other_user") ?: return
        // With no nickname in the response, the current name is kept.
        otherName = u.safeStr("nickname", otherName)
        otherRole = u.optInt("role", 1)

        findViewById<TextView>(R.id.tvChatName).text = otherName
        val phone = u.safeStr("phone")
        findViewById<TextView>(R.id.tvChatSub).text =
            if (phone.isNotEmpty()) "手机：$phone" else "在线咨询对话"

        Ui.setBadge(findViewById(R.id.tvRole), Ui.roleName(otherRole), Ui.roleColor(otherRole))
        findViewById<TextView>(R.id.tvInfoPhone).text = u.optString("phone", "").ifEmpty { "-" }
        // The first ten characters of create_time are kept, or "-" when the field is missing or
        // empty.
        findViewById<TextView>(R.id.tvInfoReg).text = u.optString("create_time", "").take(10).ifEmpty { "-" }
        findViewById<TextView>(R.id.tvInfoHouse).text = "${u.optInt("house_count", 0)} 条"
        findViewById<TextView>(R.id.tvInfoDemand).text = "${u.optInt("demand_count", 0)} 条"
    }

    inner class MsgAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val TYPE_OTHER = 0
        private val TYPE_ME = 1

        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvAvatar = v.findViewById<TextView>(R.id.tvAvatar)
            val tvName = v.findViewById<TextView>(R.id.tvName)
            val tvMsg = v.findViewById<TextView>(R.id.tvMsg)
            val tvMsgTime = v.findViewById<TextView>(R.id.tvMsgTime)
        }

        /**
         * The view type returned here is what onCreateViewHolder receives to choose between the
         * two bubble layouts.
         */
        override fun getItemViewType(position: Int) = if (messages[position].isMe) TYPE_ME else TYPE_OTHER

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layout = if (viewType == TYPE_ME) R.layout.item_chat_msg_me else R.layout.item_chat_msg
            return VH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        override fun getItemCount() = messages.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val h = holder as VH
            val m = messages[position]
            h.tvMsg.text = m.content
            h.tvMsgTime.text = m.time
            if (m.isMe) {
                // Own messages use the logged-in identity from ApiClient, with a fixed label when
                // the username is empty.
                h.tvName.text = ApiClient.username.ifEmpty { "我" }
                Ui.setAvatar(h.tvAvatar, ApiClient.username.ifEmpty { "我" }, ApiClient.userId)
            } else {
                h.tvName.text = otherName
                Ui.setAvatar(h.tvAvatar, otherName, otherUserId)
            }
        }
    }
}
