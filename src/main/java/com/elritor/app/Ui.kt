package com.elritor.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import kotlin.math.abs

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
}
