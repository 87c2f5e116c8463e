/*
 * Runs as a foreground service that, every 30 seconds on its own background thread, asks the
 * server for recent chat messages and for demand-match notices and posts a system notification for
 * each entry newer than a stored mark. onCreate registers two channels, goes foreground and queues
 * the poll task, which runs poll, then pollDemandMatch, then reschedules itself. Both pollers
 * follow one pattern: stop if not logged in, fetch a list, compare ids with a mark kept in
 * SharedPreferences, notify, then raise the mark. Message notifications carry an inline reply
 * action aimed at ReplyReceiver, using the extra keys in the companion.
 */
package com.elritor.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

/**
 * 前台服务：每 30 秒轮询最新消息和需求匹配，有新消息推送系统通知，
 * 通知包含 RemoteInput 回复动作。
 */
class MessagePollService : Service() {

    private val nm by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    private lateinit var prefs: SharedPreferences
    /**
     * The looper comes from a dedicated HandlerThread started at construction, so the network
     * calls in poll run off the main thread; onDestroy ends that thread.
     */
    private val handler = Handler(HandlerThread("poll").apply { start() }.looper)

    private val pollTask = object : Runnable {
        override fun run() {
            // Each poller is wrapped on its own, so an exception in one, such as a network
            // failure, neither skips the other nor stops the rescheduling below.
            try { poll() } catch (_: Exception) {}
            try { pollDemandMatch() } catch (_: Exception) {}
            // Rescheduling only after both pollers return means the 30 seconds count from the end
            // of a round, and rounds never overlap on this single thread.
            handler.postDelayed(this, POLL_INTERVAL)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // prefs must be set before pollTask is posted at the end of onCreate, because both pollers
        // read it.
        prefs = getSharedPreferences("poll_prefs", MODE_PRIVATE)
        // 注册通道
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "咨询消息", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "有人在线咨询时推送"
                enableVibration(true)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_MATCH, "需求匹配", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "有新房源匹配你的需求时推送"
                enableVibration(true)
            }
        )
        // 启动前台通知
        startForeground(1, buildForegroundNotification())
        // The first round runs at once rather than after POLL_INTERVAL.
        handler.post(pollTask)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then
     * registers the channels and starts polling again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(pollTask)
        // A poll still running can't queue the next one once the looper has quit, and the thread ends.
        handler.looper.quitSafely()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── 前台通知 ──
    private fun buildForegroundNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle("房产咨询在线")
            .setContentText("正在监听新的咨询消息…")
            .setOngoing(true)
            .build()

    /** 轮询最新消息，对新消息推系统通知 */
    private fun poll() {
        val me = ApiClient.userId
        // A non-positive userId counts as logged out: no request is sent and the stored mark is
        // left alone.
        if (me <= 0) return

        val res = ApiClient.post("api/message.php", mapOf(
            "action" to "list", "page" to "1", "page_size" to "10"
        ))
        if (res.optInt("code") != 0) return
        val data = res.optJSONObject("data") ?: return
        val list = data.optJSONArray("list") ?: return

        // -1 means no mark was ever stored; the loop then records ids without notifying, so the
        // first poll after install does not post old messages.
        val lastSeen = prefs.getLong(KEY_LAST_MSG_ID, -1)
        // Example: with mark 40 and listed ids 38, 42 and 45, maxId ends at 45, and only 42 and 45
        // notify, unless sent by the current user.
        var maxId = maxOf(lastSeen, 0L)

        for (i in 0 until list.length()) {
            val m = list.optJSONObject(i) ?: continue
            // An entry with no id reads as 0; it never exceeds a stored mark, so it is never
            // notified.
            val msgId = m.optLong("id", 0)
            if (msgId > maxId) maxId = msgId

            // 通知对方发来的新消息（不是自己的）
            if (lastSeen == -1L) continue  // 第一次拉到的不通知
            // Own messages are skipped here, but their ids have already raised maxId above, so
            // they still advance the mark.
            if (msgId <= lastSeen || m.optInt("from_user_id") == me) continue

            // Only page one with ten entries is requested, so one round posts at most ten message
            // notifications.
            notifyNewMessage(
                msgId       = msgId,
                houseId     = m.optInt("house_id"),
                demandId    = m.optInt("demand_id"),
                fromUserId  = m.optInt("other_id"),
                fromName    = safeStr(m, "other_nickname", "用户"),
                title       = safeStr(m, "title", "在线咨询"),
                content     = safeStr(m, "content")
            )
        }

        // The mark is written only when it grows; an empty first poll records 0, so the first
        // message after it is notified. A failed response leaves the mark as it was.
        if (maxId > lastSeen) {
            prefs.edit().putLong(KEY_LAST_MSG_ID, maxId).apply()
        }
    }

    /** 新房源匹配通知 */
    private fun pollDemandMatch() {
        val me = ApiClient.userId
        if (me <= 0) return

        val res = ApiClient.post("api/demand.php", mapOf("action" to "matchNotify"))
        if (res.optInt("code") != 0) return
        val data = res.optJSONObject("data") ?: return
        val list = data.optJSONArray("list") ?: return

        // Matches keep their own key and -1 sentinel, so the two marks advance independently of
        // each other.
        val lastSeen = prefs.getLong(KEY_LAST_MATCH_ID, -1)
        var maxId = maxOf(lastSeen, 0L)

        for (i in 0 until list.length()) {
            val m = list.optJSONObject(i) ?: continue
            val notifyId = m.optLong("id", 0)
            if (notifyId > maxId) maxId = notifyId
            if (lastSeen == -1L) continue  // 第一次拉到的不通知
            if (notifyId <= lastSeen) continue

            notifyMatch(
                notifyId    = notifyId,
                demandId    = m.optInt("demand_id"),
                demandTitle = safeStr(m, "demand_title", "我的需求"),
                houseTitle  = safeStr(m, "house_title", "新房源"),
                score       = m.optInt("score", 0),
                priceText   = safeStr(m, "price_text"),
                layout      = safeStr(m, "layout")
            )
        }

        if (maxId > lastSeen) {
            prefs.edit().putLong(KEY_LAST_MATCH_ID, maxId).apply()
        }
    }

    /**
     * The request code and notification id are notifyId folded into Int range plus 100000; for
     * example, notifyId 7 gives 100007 for both.
     */
    private fun notifyMatch(
        notifyId: Long, demandId: Int, demandTitle: String,
        houseTitle: String, score: Int, priceText: String, layout: String
    ) {
        // 点击通知 → 跳转「找到的房源」页
        val openPi = PendingIntent.getActivity(
            this, (notifyId % Int.MAX_VALUE).toInt() + 100000,
            Intent(this, DemandMatchActivity::class.java)
                .putExtra(EXTRA_DEMAND_ID, demandId)
                .putExtra("title", demandTitle),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Empty parts are dropped so no stray separator appears: layout "L" and price "P" give "L
        // · P", and if both are empty the content text is just houseTitle.
        val rows = listOf(layout, priceText).filter { it.isNotEmpty() }.joinToString(" · ")
        val notif = NotificationCompat.Builder(this, CHANNEL_MATCH)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle("找到匹配「$demandTitle」的房源（$score%）")
            .setContentText(houseTitle + (if (rows.isNotEmpty()) " · $rows" else ""))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(houseTitle + "\n匹配度 $score%" + (if (rows.isNotEmpty()) "\n$rows" else ""))
            )
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Posting with the same derived id again replaces the earlier notice for that notifyId
        // instead of adding a second one.
        nm.notify((notifyId % Int.MAX_VALUE).toInt() + 100000, notif)
    }

    private fun notifyNewMessage(
        msgId: Long, houseId: Int, demandId: Int, fromUserId: Int,
        fromName: String, title: String, content: String
    ) {
        // ── 点击通知 → 打开聊天页 ──
        val openIntent = Intent(this, ChatActivity::class.java)
            .putExtra(EXTRA_HOUSE_ID, houseId)
            .putExtra(EXTRA_DEMAND_ID, demandId)
            .putExtra(EXTRA_USER_ID, fromUserId)
            .putExtra("title", title)
        // msgId modulo Int.MAX_VALUE fits the Int request code; with FLAG_UPDATE_CURRENT, a
        // PendingIntent with the same code gets its extras replaced by these.
        val openPi = PendingIntent.getActivity(
            this, (msgId % Int.MAX_VALUE).toInt(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // ── RemoteInput 回复动作 ──
        val remoteInput = RemoteInput.Builder(KEY_REPLY_TEXT)
            .setLabel("回复…")
            .build()

        // ReplyReceiver 需要的信息
        val replyIntent = Intent(this, ReplyReceiver::class.java)
            .putExtra(EXTRA_HOUSE_ID, houseId)
            .putExtra(EXTRA_DEMAND_ID, demandId)
            .putExtra(EXTRA_USER_ID, fromUserId)
        // FLAG_MUTABLE is required because the system writes the typed reply into this intent
        // under KEY_REPLY_TEXT; the open intent above needs no change and stays immutable.
        val replyPi = PendingIntent.getBroadcast(
            this, (msgId % Int.MAX_VALUE).toInt(), replyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )

        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_stat_message, "回复", replyPi
        ).addRemoteInput(remoteInput).build()

        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_message)
            .setContentTitle("$fromName · $title")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setContentIntent(openPi)
            .addAction(action)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The notification id equals the request code, so a message posted again replaces its own
        // notification.
        nm.notify((msgId % Int.MAX_VALUE).toInt(), notif)
    }

    companion object {
        /**
         * Delay in milliseconds between the end of one round and the start of the next.
         */
        private const val POLL_INTERVAL   = 30_000L
        private const val CHANNEL_ID      = "consult_message"
        private const val CHANNEL_MATCH   = "demand_match"
        private const val KEY_LAST_MSG_ID = "last_seen_msg_id"
        private const val KEY_LAST_MATCH_ID = "last_seen_match_id"

        // ReplyReceiver 使用的 extra keys
        const val KEY_REPLY_TEXT    = "key_reply_text"
        /**
         * These names are public so other classes can read the extras placed on the chat, match
         * and reply intents built here.
         */
        const val EXTRA_HOUSE_ID    = "house_id"
        const val EXTRA_DEMAND_ID   = "demand_id"
        const val EXTRA_USER_ID     = "user_id"
    }
}
