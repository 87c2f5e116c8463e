package com.elritor.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.math.abs
import org.json.JSONArray

/** Shared display helpers. */
object Ui {

    /**
     * Any code other than 3 or 2, including 0 or negatives, is shown as an ordinary user.
     */
    fun roleName(role: Int): String = when (role) {
        3 -> "公司管理员"
        2 -> "经纪人"
        else -> "普通用户"
    }

    /** Role → badge colour. */
    fun roleColor(role: Int): Int = when (role) {
        3 -> Color.parseColor("#5CB85C")
        2 -> Color.parseColor("#F0AD4E")
        else -> Color.parseColor("#337AB7")
    }

    /** A stable avatar colour derived from the user id. */
    fun avatarColor(userId: Int): Int {
        val palette = intArrayOf(
            Color.parseColor("#00B4B4"), Color.parseColor("#5CB85C"), Color.parseColor("#F0AD4E"),
            Color.parseColor("#337AB7"), Color.parseColor("#E67E22"), Color.parseColor("#16A085")
        )
        // Same id always gives the same colour, e.g. id 8 → 8 % 6 = 2 → "#F0AD4E"; abs makes -8
        // land on the same slot.
        return palette[abs(userId) % palette.size]
    }

    /** Render an avatar: first character of the name, background tinted by the user id. */
    fun setAvatar(tv: TextView, name: String, userId: Int) {
        // Trim first so leading spaces never become the initial; a blank name shows "?", which
        // also keeps substring(0, 1) from failing on an empty string.
        val initial = name.trim().ifEmpty { "?" }.substring(0, 1).uppercase()
        tv.text = initial
        (tv.background?.mutate() as? GradientDrawable)?.setColor(avatarColor(userId))
    }

    /** Render a coloured role badge. */
    fun setBadge(tv: TextView, text: String, color: Int) {
        tv.text = text
        (tv.background?.mutate() as? GradientDrawable)?.setColor(color)
    }

    /**
     * Build a clickable contact row. Phone → ACTION_DIAL, anything else →
     * copy to clipboard + toast.
     */
    fun contactRow(context: Context, key: String, label: String, value: String): View {
        val isPhone = (key == "phone")
        // Rounds to the nearest pixel, e.g. 8 dp at density 1.33 → 10.64 + 0.5 → 11 instead of
        // truncating to 10.
        val dp: (Int) -> Int = { v -> (v * context.resources.displayMetrics.density + 0.5f).toInt() }
        return TextView(context).apply {
            text = "$label：$value（${if (isPhone) "点击拨打" else "点击复制"}）"
            textSize = 14f
            setTextColor(if (isPhone) Color.parseColor("#00B4B4") else Color.parseColor("#16A085"))
            setPadding(0, dp(8), 0, dp(8))
            isClickable = true
            setOnClickListener {
                if (isPhone) {
                    try {
                        // ACTION_DIAL only opens the dialer with the number filled in and places
                        // no call; the catch covers devices with no app to handle it.
                        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$value")))
                    } catch (e: Exception) {
                        Toast.makeText(context, "无法打开拨号盘", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText(label, value))
                    Toast.makeText(context, "${label}已复制：$value", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The consult button of a house or demand page ([what] is "房源" or "需求"): opens the chat that
     * [chat] builds, unless the page has not loaded, the user is a guest, or it is their own.
     */
    fun consult(activity: Activity, ownerId: Int, what: String, chat: () -> Intent) {
        // ownerId is set only when the page binds, so a value of 0 means the detail has not
        // loaded or had no user_id. This check runs before the login prompt.
        if (ownerId <= 0) {
            Toast.makeText(activity, "${what}信息未加载", Toast.LENGTH_SHORT).show()
            return
        }
        if (ApiClient.userId <= 0) {
            AlertDialog.Builder(activity)
                .setTitle("需要登录")
                .setMessage("登录后即可在线咨询发布者，是否前往登录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("去登录") { _, _ ->
                    activity.startActivity(Intent(activity, LoginActivity::class.java))
                }
                .show()
            return
        }
        // Stops a user from opening a chat with themselves.
        if (ownerId == ApiClient.userId) {
            Toast.makeText(activity, "这是您自己发布的$what", Toast.LENGTH_SHORT).show()
            return
        }
        activity.startActivity(chat())
    }

    /** Fills [contactList] with a [contactRow] for each of the page's contact_items. */
    fun addContactRows(contactList: LinearLayout, items: JSONArray?) {
        // Cleared before refilling so reloading does not stack contact rows.
        contactList.removeAllViews()
        items?.let { arr ->
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val label = safeStr(c, "label")
                val value = safeStr(c, "value")
                // Items missing either a label or a value are skipped. A missing key defaults to
                // "wechat".
                if (label.isEmpty() || value.isEmpty()) continue
                contactList.addView(contactRow(contactList.context, safeStr(c, "key").ifEmpty { "wechat" }, label, value))
            }
        }
    }
}
