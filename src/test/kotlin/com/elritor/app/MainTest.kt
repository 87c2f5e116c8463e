package com.elritor.app

import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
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
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())
    private fun MainActivity.started() = shadowOf(this).nextStartedActivity.component!!.className

    @Test
    fun tabsKeepTheirFragmentsPublishOffersBothScreensAndLogoutSignsOut() {
        signIn("alice")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fm = main.supportFragmentManager
        val tabs = main.findViewById<TabLayout>(R.id.tabLayout)
        val first = fm.findFragmentByTag("tab_0")!!
        tabs.getTabAt(3)!!.select()
        waitUntil { fm.findFragmentByTag("tab_3")?.isVisible == true }
        assertTrue(first.isHidden)
        tabs.getTabAt(0)!!.select()
        waitUntil { !first.isHidden }
        assertSame(first, fm.findFragmentByTag("tab_0"))
        assertTrue(fm.findFragmentByTag("tab_3")!!.isHidden)

        for ((i, screen) in listOf(PublishHouseActivity::class.java, PublishDemandActivity::class.java).withIndex()) {
            main.findViewById<View>(R.id.btnPublish).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            assertEquals(listOf("发布房源", "发布需求"), (0..1).map { list.adapter.getItem(it).toString() })
            list.performItemClick(null, i, 0)
            assertEquals(screen.name, main.started())
        }

        main.findViewById<View>(R.id.btnLogout).performClick()
        assertEquals(LoginActivity::class.java.name, main.started())
        assertEquals(0, ApiClient.userId)
        assertEquals(MessagePollService::class.java.name, app.nextStoppedService.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun guestGetsTwoTabsNoPublishAndALoginButton() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btnGuest).performClick()
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        assertEquals(2, main.findViewById<TabLayout>(R.id.tabLayout).tabCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btnPublish).visibility)
        assertNull(app.nextStartedService)
        val btn = main.findViewById<Button>(R.id.btnLogout)
        assertEquals("登录", btn.text.toString())
        btn.performClick()
        assertEquals(LoginActivity::class.java.name, main.started())
        assertTrue(main.isFinishing)
    }
}
