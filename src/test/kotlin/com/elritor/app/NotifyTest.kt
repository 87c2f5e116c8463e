/*
 * Drives MessagePollService under Robolectric to check which new events become notifications and
 * that the notification's reply action posts a chat message. notifications() signs in, creates the
 * service and waits for its first poll to store last-seen message and match ids in "poll_prefs".
 * It then adds a message from the other account, a house that account publishes and a message of
 * the user's own, advances the service's handler looper by 30 seconds and waits for the resulting
 * notifications. shown() drops the service's foreground notification by keeping only notifications
 * with a content intent, and the service's private handler is read by reflection.
 */
package com.elritor.app

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.os.bundleOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class NotifyTest : MessagingBase() {
    private val app get() = RuntimeEnvironment.getApplication()
    /** What the service posted besides its own foreground notification. */
    private fun shown() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.filter { it.contentIntent != null }

    /** Alice's service polls once, bob writes to her and publishes a match, she writes to bob, 30 s pass. */
    private fun notifications(): List<Notification> {
        signIn("alice")
        val svc = Robolectric.buildService(MessagePollService::class.java).create().get()
        val prefs = app.getSharedPreferences("poll_prefs", 0)
        // The first poll records message id 8 and match id 0 as its starting point, and events
        // already present at that point post no notification.
        waitUntil { prefs.getLong("last_seen_msg_id", -1) == 8L && prefs.getLong("last_seen_match_id", -1) == 0L }
        assertEquals(0, shown().size)
        asBob("api/message.php", "action" to "send", "to_user_id" to "1", "house_id" to "1", "content" to "明天看房？")
        asBob("api/house.php", "action" to "publish", "deal_type" to "1", "property_type" to "1",
            "title" to "朝阳新上两居", "city_id" to "1", "district_id" to "1", "price" to "400", "area" to "90",
            "room" to "2", "content" to "急售")
        // The user's own message must not be notified; the test expecting exactly two
        // notifications depends on this.
        call("api/message.php", "action" to "send", "to_user_id" to "2", "demand_id" to "1", "content" to "我自己的")
        // Moves the service's looper 30 seconds ahead so the next scheduled poll runs without real
        // waiting.
        shadowOf(svc.handler().looper).idleFor(30, TimeUnit.SECONDS)
        // Waits for both notifications and for a stored match id above 0, so the match poll has
        // finished as well.
        waitUntil { shown().size >= 2 && prefs.getLong("last_seen_match_id", 0) > 0 }
        return shown()
    }

    /**
     * Reads the private "handler" field by reflection; renaming it or changing its type breaks
     * every test here.
     */
    private fun MessagePollService.handler() =
        MessagePollService::class.java.getDeclaredField("handler").apply { isAccessible = true }.get(this) as Handler

    @Test
    fun aPollRunningWhenTheServiceStopsIsItsLast() {
        signIn("alice")
        val svc = Robolectric.buildService(MessagePollService::class.java)
        val poll = holdCall { svc.create() }
        svc.destroy()
        poll.answer("{\"code\": 0, \"data\": {\"list\": []}}".toByteArray())
        val thread = svc.get().handler().looper.thread
        // The join is bounded to five seconds so a thread that keeps running fails the assertion
        // instead of hanging the test.
        thread.join(5_000)
        assertFalse(thread.isAlive)
    }

    private fun Notification.target(): Intent = shadowOf(contentIntent).savedIntent

    @Test
    fun pollNotifiesNewMessagesAndMatchesOnly() {
        val all = notifications()
        assertEquals(2, all.size)
        val msg = all.single { it.target().component!!.className == ChatActivity::class.java.name }
        // The chat intent carries house 1, no demand (0), the other party's user id 2 and the
        // house title.
        assertEquals(listOf(1, 0, 2, "望京花园南北通透两居"), msg.target().let {
            listOf(it.getIntExtra("house_id", -1), it.getIntExtra("demand_id", -1), it.getIntExtra("user_id", -1), it.getStringExtra("title"))
        })
        assertEquals("明天看房？", msg.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val act = msg.actions.single()
        assertEquals("回复", act.title.toString())
        assertEquals(MessagePollService.KEY_REPLY_TEXT, act.remoteInputs.single().resultKey)
        val match = all.single { it.target().component!!.className == DemandMatchActivity::class.java.name }
        assertEquals(1, match.target().getIntExtra("demand_id", -1))
        assertTrue(match.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("朝阳区求购两居室"))
    }

    @Test
    fun replyActionSendsToTheConversation() {
        val act = notifications().single { it.actions != null }.actions.single()
        fun reply(text: String) {
            val i = Intent(shadowOf(act.actionIntent).savedIntent)
            RemoteInput.addResultsToIntent(act.remoteInputs, i, bundleOf(MessagePollService.KEY_REPLY_TEXT to text))
            app.sendBroadcast(i)
        }
        fun chat() = call("api/message.php", "action" to "conversation", "user_id" to "2", "house_id" to "1")
            .getJSONObject("data").getJSONArray("messages")
        // The conversation holds five messages at this point, including the one the other account
        // sent in notifications().
        assertEquals(5, chat().length())
        reply("  ")
        waitUntil { true }
        assertEquals(5, chat().length())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        reply("好，明早十点")
        waitForToast("已回复")
        // The reply is the sixth message, index 5, and is marked as the user's own.
        val last = chat().getJSONObject(5)
        assertEquals("好，明早十点", last.getString("content"))
        assertTrue(last.getBoolean("is_me"))
    }
}
