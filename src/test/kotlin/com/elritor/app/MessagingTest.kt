/*
 * Messaging tests covering the conversation list and the chat screen. MessagingBase.asBob logs a
 * second account in over plain HttpURLConnection and posts with that session, so replies reach the
 * server while the app stays signed in as the first user. The list test checks unread badges,
 * local search filtering and that opening a chat clears the unread count after the screen resumes.
 * The chat test checks the first load, sending with trimming, and that a reply shows only after
 * the polling interval passes.
 */
package com.elritor.app

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/** Base of the messaging tests: [asBob] writes as bob through a session of its own, leaving the app's cookie jar alone. */
abstract class MessagingBase : AppTest() {
    /**
     * Logs in afresh on every call, takes the session cookie from the login reply and sends the
     * given form with it; any reply without code 0 throws.
     */
    fun asBob(path: String, vararg p: Pair<String, String>) {
        val base = RuntimeEnvironment.getApplication().getSharedPreferences(ApiClient.PREFS, 0)
            .getString(ApiClient.KEY_SERVER, "")!!.trimEnd('/')
        fun post(path: String, cookie: String, p: List<Pair<String, String>>) =
            (URL("$base/$path").openConnection() as HttpURLConnection).apply {
                // doOutput turns the connection into a POST that carries the form-encoded body.
                doOutput = true
                setRequestProperty("Cookie", cookie)
                outputStream.write(p.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
                // Reading the input stream sends the request; check throws IllegalStateException
                // unless the reply contains the code field as 0 with exactly that spacing.
                check(inputStream.readBytes().decodeToString().contains("\"code\": 0"))
            }
        val c = post("api/user.php", "", listOf("action" to "login", "username" to "bob", "password" to "123456"))
            .getHeaderField("Set-Cookie").substringBefore(';')
        post(path, c, p.toList())
    }
}

class MessagingTest : MessagingBase() {
    private fun RecyclerView.row(i: Int): View {
        // measure(0, 0) passes an UNSPECIFIED spec for both sides; the 1000 by 4000 px layout then
        // binds the visible rows.
        measure(0, 0); layout(0, 0, 1000, 4000)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    @Test
    fun conversationsShowUnreadAndTypeFilterAndOpenChat() {
        signIn("alice")
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)!!.select()
        waitUntil { main.supportFragmentManager.findFragmentByTag("tab_2")?.view != null }
        val v = main.supportFragmentManager.findFragmentByTag("tab_2")!!.requireView()
        val rv = v.findViewById<RecyclerView>(R.id.rvList)
        // Two conversations load, the demand first and then the house.
        waitUntil { rv.adapter!!.itemCount == 2 }
        val rows = (0..1).map { rv.row(it) }
        assertEquals(listOf("朝阳区求购两居室", "望京花园南北通透两居"), rows.map { it.text(R.id.tvTitle) })
        assertEquals(listOf("鲍勃经纪", "鲍勃经纪"), rows.map { it.text(R.id.tvName) })
        assertEquals(listOf("需求", "房源"), rows.map { it.text(R.id.tvType) })
        // Each row's badge shows its unread count, 1 and 2.
        assertEquals(listOf("1", "2"), rows.map { it.text(R.id.tvUnread) })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.tvUnread).visibility })

        val search = v.findViewById<EditText>(R.id.etSearch)
        val empty = v.findViewById<TextView>(R.id.tvEmpty)
        // Each query is paired with its expected row count: a name match keeps both rows, a title
        // or type match keeps one, no match keeps none, and a blank query shows all. The empty
        // label is visible only when the count is 0.
        for ((q, n) in listOf("鲍勃" to 2, "望京" to 1, "求购" to 1, "xyz" to 0, " " to 2)) {
            search.setText(q)
            assertEquals(q, n, rv.adapter!!.itemCount)
            assertEquals(q, if (n == 0) View.VISIBLE else View.GONE, empty.visibility)
        }
        search.setText("xyz")
        assertEquals("没有匹配「xyz」的咨询", empty.text.toString())
        search.setText("望京")
        // With the filter set, row 0 is the house conversation, which passes house 1, no demand
        // and user 2.
        rv.row(0).performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(listOf(1, 0, 2, "望京花园南北通透两居"),
            listOf(chat.getIntExtra("house_id", -1), chat.getIntExtra("demand_id", -1),
                chat.getIntExtra("user_id", -1), chat.getStringExtra("title")))

        // Reading the chat marks it read; back on the list the badge is gone.
        Robolectric.buildActivity(ChatActivity::class.java, chat).setup()
        // JSONObject.toString() has no spaces, so this matches the server's unread count of 0 once
        // the chat has been read.
        waitUntil { call("api/message.php", "action" to "list").toString().contains("\"unread_count\":0") }
        // Pausing and resuming makes the list reload, and the badge disappears.
        ctl.pause().resume()
        waitUntil { rv.row(0).findViewById<View>(R.id.tvUnread).visibility == View.GONE }
        assertEquals("望京花园南北通透两居", rv.row(0).text(R.id.tvTitle))
    }

    @Test
    fun chatLoadsSendsAndPollsReplies() {
        signIn("alice")
        // Opens the chat with user 2 about house 1 directly, with no list tap.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, Intent()
            .putExtra("house_id", 1).putExtra("demand_id", 0).putExtra("user_id", 2).putExtra("title", "望京")).setup().get()
        val rv = chat.findViewById<RecyclerView>(R.id.rvChat)
        waitUntil { rv.adapter!!.itemCount == 4 }
        val w = chat.window.decorView
        assertEquals(listOf("鲍勃经纪", "13900000002", "10 条", "6 条"),
            listOf(R.id.tvChatName, R.id.tvInfoPhone, R.id.tvInfoHouse, R.id.tvInfoDemand).map { w.text(it) })
        // Row 3 is the last of the four loaded messages.
        assertEquals("价格还可以再谈。", rv.row(3).text(R.id.tvMsg))

        val input = chat.findViewById<EditText>(R.id.etInput)
        fun server() = call("api/message.php", "action" to "conversation", "user_id" to "2", "house_id" to "1")
            .getJSONObject("data").getJSONArray("messages")
        // Input of only spaces sends nothing: after the wait the server still holds four messages.
        input.setText("   ")
        chat.findViewById<View>(R.id.btnSend).performClick()
        waitUntil { true }
        assertEquals(4, server().length())

        input.setText(" 周六下午可以 ")
        chat.findViewById<View>(R.id.btnSend).performClick()
        // The input clears at once on send; the shown and stored text is trimmed.
        assertEquals("", input.text.toString())
        waitUntil { rv.adapter!!.itemCount == 5 }
        assertEquals("周六下午可以", rv.row(4).text(R.id.tvMsg))
        val last = server().getJSONObject(4)
        assertEquals("周六下午可以", last.getString("content"))
        // The server marks the new message as sent by the signed-in user.
        assertEquals(true, last.getBoolean("is_me"))

        // The reply is posted from the second account's own session, outside the app.
        asBob("api/message.php", "action" to "send", "to_user_id" to "1", "house_id" to "1", "content" to "好的，等你")
        waitUntil { true }
        // The reply does not appear until the next poll.
        assertEquals(5, rv.adapter!!.itemCount)
        // Moving the main looper 3 s forward lets the poll run and fetch the reply as row 5.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        waitUntil { rv.adapter!!.itemCount == 6 }
        assertEquals("好的，等你", rv.row(5).text(R.id.tvMsg))
    }
}
