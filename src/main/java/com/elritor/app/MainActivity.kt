/*
 * Chooses between a logged-in mode and a read-only guest mode, and sends anyone else back to
 * LoginActivity. It then builds the tab bar from either the full or the guest tab list. switchTo
 * keeps one fragment per tab, tagged "tab_<position>", and swaps tabs by hiding and showing
 * instead of replacing. Logged-in users also get a permission request, logout, a publish chooser
 * and the foreground MessagePollService. isGuest must be set before switchTo runs, because
 * switchTo reads it to pick the tab list.
 */
package com.elritor.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout

/** 主界面：Tab 切换 + 顶部用户信息 + 退出登录 */
class MainActivity : AppCompatActivity() {

    /** 游客模式：未登录但放行进入，只能浏览房源/需求 */
    private var isGuest = false

    /**
     * List order fixes each tab's position and its "tab_<position>" tag. Each class needs a
     * no-argument constructor, because switchTo creates it by reflection.
     */
    private val tabs: List<Pair<String, Class<out Fragment>>> = listOf(
        "逛逛" to BrowseHousesFragment::class.java,
        "需求广场" to BrowseDemandsFragment::class.java,
        "咨询" to MessagesFragment::class.java,
        "我的房源" to HousesFragment::class.java,
        "我的需求" to DemandsFragment::class.java,
        "收藏" to FavoritesFragment::class.java,
        "通讯录" to ContactsFragment::class.java,
        "资料" to ProfileFragment::class.java,
    )

    /** 游客只开放浏览两个 Tab */
    private val guestTabs: List<Pair<String, Class<out Fragment>>> = listOf(
        "房源" to BrowseHousesFragment::class.java,
        "需求" to BrowseDemandsFragment::class.java,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 未登录默认回登录页；携带 guest 标记则以游客只读模式进入
        isGuest = ApiClient.userId <= 0 && intent.getBooleanExtra("guest", false)
        if (ApiClient.userId <= 0 && !isGuest) {
            startActivity(Intent(this, LoginActivity::class.java)); finish(); return
        }
        setContentView(R.layout.activity_main)

        // 仅登录用户请求通知与定位权限
        if (!isGuest) {
            ActivityCompat.requestPermissions(this, arrayOf(
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            ), 1)
        }

        val tvHello = findViewById<TextView>(R.id.tvHello)
        val btnLogout = findViewById<Button>(R.id.btnLogout)
        val btnPublish = findViewById<Button>(R.id.btnPublish)

        if (isGuest) {
            tvHello.text = "游客模式 · 浏览房源"
            // 游客不能发布 → 隐藏发布入口；按钮改为「登录」回登录页
            btnPublish.visibility = View.GONE
            btnLogout.text = "登录"
            btnLogout.setOnClickListener {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        } else {
            tvHello.text = "欢迎，${ApiClient.username}"
            btnLogout.setOnClickListener {
                // Logout is fire-and-forget: the server call runs on its own thread while local
                // user state is cleared at once.
                Thread { ApiClient.post("api/user.php", mapOf("action" to "logout")) }.start()
                ApiClient.clearUser()
                stopService(Intent(this, MessagePollService::class.java))
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
            // “发布”：弹出二选一，发布房源或发布需求（分别打开对应发布页）
            btnPublish.setOnClickListener {
                AlertDialog.Builder(this)
                    .setTitle("选择发布类型")
                    .setItems(arrayOf("发布房源", "发布需求")) { _, which ->
                        val target = if (which == 0) PublishHouseActivity::class.java
                                     else PublishDemandActivity::class.java
                        startActivity(Intent(this, target))
                    }
                    .show()
            }
        }

        // 游客只显示浏览 Tab；登录用户显示全部功能 Tab
        val activeTabs = if (isGuest) guestTabs else tabs

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // Tabs are added in list order, so a tab's position is also its index into activeTabs and
        // its fragment tag.
        activeTabs.forEach { (title, _) -> tabLayout.addTab(tabLayout.newTab().setText(title)) }

        // 首次进入显示第一个 Tab；切换时只用 hide/show，保留原 Fragment 实例
        if (savedInstanceState == null) switchTo(0)
        // 重建后：Fragment 已按原显隐状态恢复，Tab 栏选中正在显示的那个
        else activeTabs.indices.firstOrNull { supportFragmentManager.findFragmentByTag("tab_$it")?.isHidden == false }
            ?.let { tabLayout.getTabAt(it)?.select() }

        // The listener is registered after the initial selection, so setup selections never
        // trigger switchTo.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) { switchTo(tab.position) }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        // 启动前台消息轮询服务（仅登录用户）
        if (!isGuest) {
            startForegroundService(Intent(this, MessagePollService::class.java))
        }
    }

    /** 切换到指定 Tab 的 Fragment（按 tag 保留原实例，仅 show/hide） */
    private fun switchTo(position: Int) {
        val activeTabs = if (isGuest) guestTabs else tabs
        // Positions outside the active list are ignored, for example position 5 in guest mode.
        if (position !in activeTabs.indices) return
        val tag = "tab_$position"
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // 先隐藏所有当前 Fragment
        fm.fragments.forEach { ft.hide(it) }
        val existing = fm.findFragmentByTag(tag)
        if (existing != null) {
            ft.show(existing)
        } else {
            try {
                // If creation throws, the method returns before commit, so no fragment is hidden
                // or added.
                val frag = activeTabs[position].second.getDeclaredConstructor().newInstance()
                ft.add(R.id.fragmentContainer, frag, tag)
            } catch (_: Exception) { return }
        }
        // commit schedules the transaction to run later on the main thread rather than applying it
        // immediately.
        ft.commit()
    }
}
