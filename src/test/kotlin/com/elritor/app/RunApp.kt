package com.elritor.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app here: LoginActivity under Robolectric against the stand-in server, and prints
 * its screen. With -Dlogin=alice it signs in through that screen and prints the main screen.
 * Not part of the test suite: `mvn -q test -Dtest=RunApp [-Dlogin=alice]`.
 */
class RunApp : AppTest() {
    @Test
    fun run() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        show(login)
        val user = System.getProperty("login") ?: return
        login.findViewById<TextView>(R.id.etUsername).text = user
        login.findViewById<TextView>(R.id.etPassword).text = "123456"
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        waitUntil { main.findViewById<RecyclerView>(R.id.rvList).adapter!!.itemCount > 0 }
        show(main)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            val id = if (v.id > 0) runCatching { activity.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
            val text = (v as? TextView)?.let { it.text.ifEmpty { it.hint ?: "" } } ?: ""
            if (id.isNotEmpty() || text.isNotEmpty()) println("  ".repeat(depth) + "${v.javaClass.simpleName} $id $text".trimEnd())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(activity.window.decorView, 0)
    }
}
