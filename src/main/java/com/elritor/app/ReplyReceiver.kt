/*
 * Handles the reply action of a message notification by sending the typed text through the message
 * API. goAsync keeps the broadcast alive while a worker thread makes the request. The result toast
 * is posted to the main looper, and pending.finish ends the broadcast after it is shown.
 */
package com.elritor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.RemoteInput

/** 消息通知的「回复」动作：把输入的文字发给对方，需求会话带 demand_id，否则带 house_id。 */
class ReplyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val text = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(MessagePollService.KEY_REPLY_TEXT)?.toString()?.trim().orEmpty()
        // A blank reply is dropped without a request or a toast.
        if (text.isEmpty()) return
        val demandId = intent.getIntExtra(MessagePollService.EXTRA_DEMAND_ID, 0)
        val params = mutableMapOf(
            "action" to "send",
            "to_user_id" to intent.getIntExtra(MessagePollService.EXTRA_USER_ID, 0).toString(),
            "content" to text,
        )
        // A positive demand_id marks a demand chat. Otherwise house_id is sent, as "0" when that
        // extra is absent.
        if (demandId > 0) params["demand_id"] = demandId.toString()
        else params["house_id"] = intent.getIntExtra(MessagePollService.EXTRA_HOUSE_ID, 0).toString()

        val pending = goAsync()
        val app = context.applicationContext
        Thread {
            val res = ApiClient.post("api/message.php", params)
            Handler(Looper.getMainLooper()).post {
                val msg = if (res.optInt("code") == 0) "已回复" else res.optString("message", "回复失败")
                Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
                pending.finish()
            }
        }.start()
    }
}
