/*
 * Login screen tests. Blank fields are refused at once with a toast. A wrong password and an
 * unreachable server come back as toasts while the user id stays 0. A correct login opens the
 * signed-in main screen. Once a login has succeeded, a fresh login screen forwards straight to
 * main and finishes itself.
 */
package com.elritor.app

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    @Test
    fun loginRefusesBlanksAndWrongPasswordThenOpensMain() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val btn = login.findViewById<Button>(R.id.btnLogin)
        login.findViewById<EditText>(R.id.etUsername).setText("alice")
        btn.performClick()
        // The toast is read at once, with no wait, so this check happens before any request is
        // made.
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())

        login.findViewById<EditText>(R.id.etPassword).setText("wrong")
        btn.performClick()
        waitForToast("用户名或密码错误")
        // A user id of 0 marks that nobody is signed in.
        assertEquals(0, ApiClient.userId)

        login.findViewById<EditText>(R.id.etPassword).setText("123456")
        btn.performClick()
        waitForToast("登录成功")
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("欢迎，alice", main.window.decorView.text(R.id.tvHello))
        // A signed-in user gets eight tabs; the guest test in MainTest sees two.
        assertEquals(8, main.findViewById<TabLayout>(R.id.tabLayout).tabCount)

        // Started again, the app skips the login screen.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun networkFailureComesBackAsAMessage() {
        // commit() writes synchronously, so the login screen built next already uses this server
        // address, a local port where the connection fails.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiClient.PREFS, 0).edit()
            .putString(ApiClient.KEY_SERVER, "http://127.0.0.1:1/").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText("alice")
        login.findViewById<EditText>(R.id.etPassword).setText("123456")
        val btn = login.findViewById<Button>(R.id.btnLogin)
        btn.performClick()
        waitForToast("网络错误，请稍后重试")
        // The login button is enabled again after the failure, so the user can retry.
        assertTrue(btn.isEnabled)
        assertEquals(0, ApiClient.userId)
    }
}
