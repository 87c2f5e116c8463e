/*
 * Main screen tests. They cover tab switching that hides fragments instead of replacing them, the
 * two-entry publish dialog, the selected tab kept across recreation, a guest's reduced screen, and
 * logout. The logout test keeps the saved session cookie and checks it against the server with a
 * separate HTTP client, so the app's own cookie store plays no part in the result.
 */
package com.elritor.app

import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {
    /**
     * Getters, so each use reads the current application's shadow and preferences.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Pops the next started intent and returns the name of the class it targets.
     */
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity.component!!.className
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(ApiClient.PREFS, 0)

    /** The code of a profile call sent with [cookie] alone, outside the app's cookie jar. */
    private fun profileCode(cookie: String): Int {
        // A fresh OkHttpClient keeps no cookies, so the header set here is the only session sent.
        val req = Request.Builder().url(prefs.getString(ApiClient.KEY_SERVER, "")!!.trimEnd('/') + "/api/user.php")
            .header("Cookie", cookie).post(FormBody.Builder().add("action", "profile").build()).build()
        // Returns the code field of the JSON reply; 0 is a live session, as the wait in the logout
        // test shows.
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body!!.string()).getInt("code") }
    }

    @Test
    fun tabsKeepTheirFragmentsPublishOffersBothScreensAndLogoutEndsTheSession() {
        signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fm = main.supportFragmentManager
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        val first = fm.findFragmentByTag("tab_0")!!
        tabs.getTabAt(3)!!.select()
        waitUntil { fm.findFragmentByTag("tab_3")?.isVisible == true }
        // Switching tabs hides the old fragment; returning shows the same instance again instead
        // of a new one.
        assertTrue(first.isHidden)
        tabs.getTabAt(0)!!.select()
        waitUntil { !first.isHidden }
        assertSame(first, fm.findFragmentByTag("tab_0"))
        assertTrue(fm.findFragmentByTag("tab_3")!!.isHidden)

        // The publish dialog always lists two entries, and tapping entry i opens the matching
        // screen.
        for ((i, screen) in listOf(PublishHouseActivity::class.java, PublishDemandActivity::class.java).withIndex()) {
            main.findViewById<View>(R.id.btnPublish).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(listOf("发布房源", "发布需求"), (0..1).map { list.adapter.getItem(it).toString() })
            list.performItemClick(null, i, 0)
            assertEquals(screen.name, main.started())
        }

        // single() fails unless exactly one cookie was saved at sign-in.
        val session = prefs.getStringSet("cookies", emptySet())!!.single()
        main.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(LoginActivity::class.java.name, main.started())
        assertEquals(0, ApiClient.userId)
        // Logout stops the message polling service and finishes the screen.
        assertEquals(MessagePollService::class.java.name, app.nextStoppedService.component!!.className)
        assertTrue(main.isFinishing)
        // The logout call goes out in the old session and ends it on the server.
        waitUntil { profileCode(session) != 0 }
        signIn("bob")
        // Signing in as another user afterwards works, and the profile call answers for that user.
        assertEquals("bob", call("api/user.php", "action" to "profile").getJSONObject("data").getString("username"))
    }

    @Test
    fun aRecreatedScreenKeepsTheShownTabSelected() {
        signIn("alice")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.get().findViewById<TabLayout>(R.id.tabLayout).getTabAt(3)!!.select()
        waitUntil { screen.get().supportFragmentManager.findFragmentByTag("tab_3")?.isVisible == true }
        // recreate() passes the activity through saved state, which must bring tab 3 back as the
        // selected tab.
        val main = screen.recreate().get()
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(3, tabs.selectedTabPosition)
        tabs.getTabAt(0)!!.select()
        val fm = main.supportFragmentManager
        waitUntil { fm.findFragmentByTag("tab_0")?.isHidden == false }
        // The restored screen still hides the fragment of the tab that is left.
        assertTrue(fm.findFragmentByTag("tab_3")!!.isHidden)
    }

    @Test
    fun guestGetsTwoTabsNoPublishAndALoginButton() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btnGuest).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals(2, main.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btnPublish).visibility)
        // No service is started for a guest.
        assertNull(app.nextStartedService)
        val btn = main.findViewById<Button>(R.id.btnLogout)
        assertEquals("登录", btn.text.toString())
        btn.performClick()
        assertEquals(LoginActivity::class.java.name, main.started())
        assertTrue(main.isFinishing)
    }
}
