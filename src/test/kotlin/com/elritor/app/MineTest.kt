/*
 * Exercises the signed-in user's own-content tabs of MainActivity and the demand-match screen
 * under Robolectric, checking what each row shows and that toggles, deletes, follow-ups and
 * profile edits reach the backend. Each test opens a tab through tab(), which signs in, builds the
 * activity, selects a tab index and waits for the fragment tagged with that index to have a view.
 * rows() then forces a tall layout so every adapter item has a bound holder. UI actions are
 * followed by a wait on a toast or row text and only then cross-checked with direct API calls, so
 * the assertions hold only in that order.
 */
package com.elritor.app

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MineTest : AppTest() {

    /**
     * Set by each tab() call; the contacts test pauses and resumes this controller to make the
     * screen load its list again.
     */
    private lateinit var screen: ActivityController<MainActivity>

    /**
     * Returns the root view of the fragment behind tab [n] for [user], after the wait below has
     * found it.
     */
    private fun tab(user: String, n: Int): View {
        signIn(user)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        main.findViewById<TabLayout>(R.id.tabLayout).getTabAt(n)!!.select()
        var v: View? = null
        // The fragment is found by a tag built from the index, so tab 3 means tag "tab_3"; the
        // lambda keeps the view in v so it can be returned.
        waitUntil { v = main.supportFragmentManager.findFragmentByTag("tab_$n")?.view; v != null }
        return v!!
    }

    /** The laid-out rows of the RecyclerView [rv] (default rvList) in [root]. */
    private fun rows(root: View, rv: Int = R.id.rvList): List<View> {
        val r = root.findViewById<RecyclerView>(rv)
        // An exact 1000 by 20000 px measure lets the RecyclerView lay out every row; with a short
        // height, off-screen positions would have no view holder and the !! below would throw.
        r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        r.layout(0, 0, 1000, 20000)
        // Row count comes from the adapter, so a row that was not laid out fails here rather than
        // being silently skipped.
        return (0 until r.adapter!!.itemCount).map { r.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** Waits until the rows' [id] texts are [want]. */
    private fun waitRows(root: View, id: Int, vararg want: String) =
        waitUntil { rows(root).map { it.text(id) } == want.toList() }

    /**
     * Reads the fill color of the view's GradientDrawable background; any other background type
     * fails the cast.
     */
    private fun View.color(id: Int) = (findViewById<TextView>(id).background as GradientDrawable).color!!.defaultColor

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Returns the latest dialog shown anywhere, so it must be called right after the click that
     * opens the dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Joins title, message, negative and positive button texts with "|" so one assertion checks
     * the whole dialog.
     */
    private fun AlertDialog.says() = listOf(findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text,
        findViewById<TextView>(android.R.id.message)!!.text, getButton(BUTTON_NEGATIVE).text,
        getButton(BUTTON_POSITIVE).text).joinToString("|")

    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); waitUntil { true } }

    /**
     * Returns field [key] of each item in data.list as a string, so numeric ids compare against
     * strings such as "15".
     */
    private fun list(r: JSONObject, key: String = "id") = r.getJSONObject("data").getJSONArray("list")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).get(key).toString() } }

    /**
     * Ids on page 1 of the public listing, used to see whether a house is visible to others.
     */
    private fun houses() = list(call("api/house.php", "action" to "list", "page" to "1"))

    @Test
    fun myHousesListToggleAndDelete() {
        val v = tab("bob", 3)
        waitRows(v, R.id.tvTitle, "国贸公寓小两居", "徐家汇写字楼整层出租", "张江独栋别墅", "陆家嘴花园新房三居",
            "国贸公寓一居出租", "五道口家园两居出租", "中关村小区学区两居", "国贸公寓精装一居", "望京花园大三居", "望京花园南北通透两居")
        // The destructuring takes only the first two of the ten rows.
        val (sale, rent) = rows(v)
        assertEquals(listOf("出售", "已上架", "2室1厅1卫 · 78㎡ · 300万", "北京 · 朝阳区 · 国贸公寓", "下架"),
            listOf(R.id.tvDeal, R.id.tvStatus, R.id.tvInfo, R.id.tvAddr, R.id.btnToggle).map { sale.text(it) })
        // The rent row shows "-" where the sale row shows a layout, and its price is monthly
        // rather than a total.
        assertEquals(listOf("出租", "- · 150㎡ · 12000元/月", "上海 · 徐汇区 · 徐家汇苑"),
            listOf(R.id.tvDeal, R.id.tvInfo, R.id.tvAddr).map { rent.text(it) })
        // The ARGB literals are above Int.MAX_VALUE, so Kotlin types them as Long and they are
        // converted before comparing with the Int colors.
        assertEquals(listOf(0xFF337AB7, 0xFF5CB85C, 0xFF5CB85C).map { it.toInt() },
            listOf(sale.color(R.id.tvDeal), sale.color(R.id.tvStatus), rent.color(R.id.tvDeal)))

        sale.click(R.id.btnToggle)
        waitForToast("已下架")
        // Rows are fetched again after each change instead of reusing sale, because the list may
        // rebind or replace its item views when it reloads.
        waitUntil { rows(v)[0].text(R.id.tvStatus) == "已下架" }
        assertEquals("上架", rows(v)[0].text(R.id.btnToggle))
        assertEquals(0xFF888888.toInt(), rows(v)[0].color(R.id.tvStatus))
        // Id 15 is the house in the first row; once taken down it must be absent from the public
        // list.
        assertTrue("15" !in houses())
        rows(v)[0].click(R.id.btnToggle)
        waitForToast("已上架")
        waitUntil { rows(v)[0].text(R.id.btnToggle) == "下架" }
        assertTrue("15" in houses())

        rows(v)[0].click(R.id.btnDelete)
        assertEquals("删除房源|确定删除「国贸公寓小两居」吗？该操作不可恢复。|取消|删除", dialog().says())
        // Cancelling must leave the house in the owner's own list.
        dialog().press(BUTTON_NEGATIVE)
        assertTrue("15" in list(call("api/house.php", "action" to "myHouses", "page" to "1")))
        rows(v)[0].click(R.id.btnDelete)
        dialog().press(BUTTON_POSITIVE)
        waitForToast("已删除")
        // The 11th house (16, unlisted) moves up to page 1.
        waitUntil { rows(v).last().text(R.id.tvTitle) == "望京花园三居（已下架）" }
        assertEquals("徐家汇写字楼整层出租", rows(v)[0].text(R.id.tvTitle))
        // The house that moved up is itself taken down, so its button offers to put it back up.
        assertEquals("上架", rows(v).last().text(R.id.btnToggle))
        assertTrue("15" !in list(call("api/house.php", "action" to "myHouses", "page" to "1")))
        assertTrue("15" !in houses())
    }

    @Test
    fun myDemandsToggleDeleteMatchAndDetail() {
        val v = tab("alice", 4)
        waitRows(v, R.id.tvTitle, "国贸附近求租一居", "朝阳区求购两居室", "浦东求购别墅（已关闭）")
        val (rent, buy, closed) = rows(v)
        assertEquals(listOf("求购", "进行中", "面积 80-120㎡ · 价格 300-500万 · 2-3室", "关闭需求"),
            listOf(R.id.tvType, R.id.tvStatus, R.id.tvInfo, R.id.btnToggle).map { buy.text(it) })
        assertEquals("求租|面积 ≤60㎡ · 价格 3000-5000元/月 · 1-不限室",
            rent.text(R.id.tvType) + "|" + rent.text(R.id.tvInfo))
        assertEquals("已关闭|重新生效", closed.text(R.id.tvStatus) + "|" + closed.text(R.id.btnToggle))
        assertEquals(0xFF888888.toInt(), closed.color(R.id.tvStatus))

        // Status of each own demand in list order; after closing the second demand the values read
        // 1, 0, 0, so "1" is open and "0" closed.
        val status = { list(call("api/demand.php", "action" to "myDemands", "page" to "1"), "status") }
        buy.click(R.id.btnToggle)
        waitForToast("已关闭")
        waitUntil { rows(v)[1].text(R.id.tvStatus) == "已关闭" }
        assertEquals("重新生效", rows(v)[1].text(R.id.btnToggle))
        assertEquals(listOf("1", "0", "0"), status())
        rows(v)[2].click(R.id.btnToggle)
        waitForToast("已重新生效")
        waitUntil { rows(v)[2].text(R.id.btnToggle) == "关闭需求" }
        // Reopening the third demand turns its status back to "1" while the second stays closed.
        assertEquals(listOf("1", "0", "1"), status())

        rows(v)[2].click(R.id.btnDelete)
        assertEquals("删除需求|确定删除「浦东求购别墅（已关闭）」吗？该操作不可恢复。|取消|删除", dialog().says())
        dialog().press(BUTTON_POSITIVE)
        waitForToast("已删除")
        waitRows(v, R.id.tvTitle, "国贸附近求租一居", "朝阳区求购两居室")
        // Only demand ids 2 and 1 remain after the delete.
        assertEquals(listOf("2", "1"), list(call("api/demand.php", "action" to "myDemands", "page" to "1")))

        // The application shadow records activities started from the tab's fragment.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        rows(v)[1].click(R.id.btnMatch)
        val m = app.nextStartedActivity
        assertEquals(DemandMatchActivity::class.java.name, m.component!!.className)
        // getIntExtra falls back to 0, so a missing demand_id would show as "0" in the joined
        // string.
        assertEquals("1 朝阳区求购两居室", "${m.getIntExtra("demand_id", 0)} ${m.getStringExtra("title")}")
        // A tap on the row itself, not a button, opens the detail screen for that row's demand id
        // 2.
        rows(v)[0].performClick()
        val d = app.nextStartedActivity
        assertEquals(DemandDetailActivity::class.java.name, d.component!!.className)
        assertEquals(2, d.getIntExtra("demand_id", 0))
    }

    @Test
    fun matchesShowScoresTagsOpenHouseAndMarkRead() {
        signIn("bob")
        val id = call("api/house.php", "action" to "publish", "deal_type" to "1", "property_type" to "1",
            "title" to "望京新盘", "city_id" to "1", "district_id" to "1", "price" to "400", "area" to "90",
            "room" to "2", "content" to "好房").getJSONObject("data").getInt("id")
        call("api/house.php", "action" to "update", "id" to "$id", "status" to "0")
        signIn("alice")
        // House ids waiting in the signed-in user's match notifications.
        val notify = { list(call("api/demand.php", "action" to "matchNotify"), "house_id") }
        assertEquals(listOf("$id"), notify())

        val a = Robolectric.buildActivity(DemandMatchActivity::class.java,
            Intent().putExtra("demand_id", 1).putExtra("title", "朝阳区求购两居室")).setup().get()
        val v = a.window.decorView
        // The wait is on the row count, because the list fills only after the screen's load
        // completes.
        waitUntil { rows(v).size == 8 }
        assertEquals("共匹配到 8 套房源，按匹配度排序", v.text(R.id.tvSummary))
        assertEquals("朝阳区求购两居室", v.text(R.id.tvTitle))
        val r = rows(v)
        assertEquals(listOf("100%", "83%", "83%", "67%", "67%", "50%", "50%", "17%"), r.map { it.text(R.id.tvScore) })
        val (green, orange, grey) = listOf(0xFF5CB85C, 0xFFF0AD4E, 0xFF888888).map { it.toInt() }
        // Per these rows, 100% and 83% are green, 67% orange, and 50% and 17% grey.
        assertEquals(listOf(green, green, green, orange, orange, grey, grey, grey), r.map { it.color(R.id.tvScore) })
        assertEquals("望京花园南北通透两居|2室1厅1卫 · 89㎡ · 朝阳区 · 望京花园 · 北京|420万",
            listOf(R.id.tvTitle, R.id.tvMeta, R.id.tvPrice).joinToString("|") { r[0].text(it) })
        assertEquals("✓城市符合  ✓区域符合  ✓类型符合  ", r[0].text(R.id.tvTags))
        // Tags list matched criteria with ✓ and failed ones with ✗; the lowest row matches only on
        // price.
        assertEquals("✓价格符合  ✗城市不符  ✗区域不符  ", r[7].text(R.id.tvTags))
        // Loading the match screen is what clears the pending notifications, so this wait comes
        // after the rows appear.
        waitUntil { notify().isEmpty() }

        r[1].performClick()
        // The house screen is started from this activity, so its own shadow records the intent.
        val h = shadowOf(a).nextStartedActivity
        assertEquals(HouseDetailActivity::class.java.name, h.component!!.className)
        assertEquals(15, h.getIntExtra("house_id", 0))
    }

    @Test
    fun favoritesRemoveAfterConfirmation() {
        // Tab 5 lists three favorites; removal needs confirmation and the server list is checked
        // after cancel and after confirm.
        val v = tab("alice", 5)
        waitRows(v, R.id.tvTitle, "陆家嘴花园新房三居", "中关村小区学区两居", "望京花园南北通透两居")
        val r = rows(v)[0]
        assertEquals("收藏于 2025-02-12 20:00:00", r.text(R.id.tvTime))
        assertEquals("陆家嘴花园 · 3室2厅 · 120㎡ · 880万 · 南", r.text(R.id.tvInfo))
        // House ids in the server's favorites list, in the order the tab shows them.
        val favs = { list(call("api/user.php", "action" to "favorites", "page" to "1"), "house_id") }

        r.click(R.id.btnRemove)
        assertEquals("取消收藏|确定取消收藏「陆家嘴花园新房三居」吗？|再想想|取消收藏", dialog().says())
        dialog().press(BUTTON_NEGATIVE)
        // The cancel button leaves all three favorites, ids 7, 4 and 1, in place.
        assertEquals(listOf("7", "4", "1"), favs())
        rows(v)[0].click(R.id.btnRemove)
        dialog().press(BUTTON_POSITIVE)
        waitForToast("已取消收藏")
        waitRows(v, R.id.tvTitle, "中关村小区学区两居", "望京花园南北通透两居")
        assertEquals(listOf("4", "1"), favs())
    }

    @Test
    fun contactsSearchFollowAndDelete() {
        val v = tab("alice", 6)
        waitRows(v, R.id.tvName, "王五", "鲍勃经纪", "张三")
        val (wang, bob, zhang) = rows(v)
        // The avatar shows the first character of the name, and the remark joins note, next
        // follow-up time and follow-up count on separate lines.
        assertEquals(listOf("张", "跟进中", "手机 13800000001 · 微信 zhangsan_wx",
            "想卖望京的房子\n下次跟进：2025-01-10 10:00:00（已到期）\n已跟进 2 次"),
            listOf(R.id.tvAvatar, R.id.tvStatus, R.id.tvContact, R.id.tvRemark).map { zhang.text(it) })
        // The overdue follow-up paints the whole remark in this text color, while the other
        // contact's future follow-up carries no overdue mark.
        assertEquals(0xFFD9534F.toInt(), zhang.findViewById<TextView>(R.id.tvRemark).currentTextColor)
        assertEquals(listOf(0xFF337AB7, 0xFF5CB85C).map { it.toInt() }, listOf(wang, zhang).map { it.color(R.id.tvAvatar) })
        assertEquals("已完成|已放弃", bob.text(R.id.tvStatus) + "|" + wang.text(R.id.tvStatus))
        assertEquals("手机 13800000003 · QQ 300400500", wang.text(R.id.tvContact))
        assertEquals("报价太高，暂不考虑\n下次跟进：2099-12-31 10:00:00\n已跟进 0 次", wang.text(R.id.tvRemark))

        val search = v.findViewById<EditText>(R.id.etSearch)
        // Searching by a full phone number narrows the list to the one contact with it.
        search.setText("13800000003")
        waitRows(v, R.id.tvName, "王五")
        // An earlier keyword's reply that comes after a later one's is dropped.
        val late = holdCall { search.setText("1380000000") }
        search.setText("zhangsan")
        waitRows(v, R.id.tvName, "张三")
        // The held request is answered with the server's real reply for the shorter keyword, which
        // matches more than one contact.
        late.answer(call("api/contact.php", "action" to "list", "keyword" to "1380000000").toString().toByteArray())
        // After the late reply is handled, the list must still show only the row for the newer
        // keyword.
        settle { rows(v).size != 1 }
        waitRows(v, R.id.tvName, "张三")
        // Back on the screen, the list is loaded again for the keyword still in the box.
        val back = holdCall { screen.pause().resume() }
        // The resume request carries page 1, page size 50 and the keyword still in the search box.
        assertEquals("action=list&page=1&page_size=50&keyword=zhangsan", back.request)
        back.answer(call("api/contact.php", "action" to "list", "keyword" to "zhangsan").toString().toByteArray())

        val follows = { list(call("api/contact.php", "action" to "list", "keyword" to "张三"), "follow_count") }
        rows(v)[0].click(R.id.btnFollow)
        // Pressing the positive button with an empty input only shows a toast; the follow-up count
        // stays at 2.
        dialog().press(BUTTON_POSITIVE)
        assertEquals("请填写跟进内容", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("2"), follows())
        rows(v)[0].click(R.id.btnFollow)
        // The follow-up dialog's input is found by walking its view tree, since the test holds no
        // direct reference to it.
        findEdit(dialog()).setText("电话沟通，下周看房")
        dialog().press(BUTTON_POSITIVE)
        waitForToast("已记录跟进")
        waitUntil { rows(v)[0].text(R.id.tvRemark).endsWith("已跟进 3 次") }
        assertEquals(listOf("3"), follows())

        rows(v)[0].click(R.id.btnDelete)
        assertEquals("删除联系人", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog().press(BUTTON_POSITIVE)
        waitForToast("已删除")
        // Deleting the only visible row empties the filtered list; clearing the search then shows
        // the two remaining contacts.
        waitUntil { rows(v).isEmpty() }
        search.setText("")
        waitRows(v, R.id.tvName, "王五", "鲍勃经纪")
        assertEquals(listOf("3", "2"), list(call("api/contact.php", "action" to "list")))
    }

    /**
     * Depth-first search of the dialog window's views that returns the first EditText; the !!
     * fails if the dialog has none.
     */
    private fun findEdit(d: AlertDialog): EditText {
        fun find(x: View): EditText? = x as? EditText
            ?: (x as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(d.window!!.decorView)!!
    }

    @Test
    fun profileShowsAndSavesNickname() {
        var v = tab("alice", 7)
        waitUntil { v.text(R.id.tvUsername) == "alice" }
        assertEquals(listOf("普通用户", "未认证", "13900000001", "爱丽丝", "alice@example.com", "alice_wx", "想在北京朝阳买一套两居室。"),
            listOf(R.id.tvRole, R.id.tvVerify, R.id.tvPhone, R.id.etNickname, R.id.etEmail, R.id.etWechat, R.id.etIntro)
                .map { v.text(it) })
        assertEquals(Ui.roleName(1), v.text(R.id.tvRole))
        val nick = v.findViewById<EditText>(R.id.etNickname)
        val save = v.findViewById<Button>(R.id.btnSave)
        // Two spaces count as empty, so the save is refused and the button stays enabled.
        nick.setText("  ")
        save.performClick()
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast())
        assertTrue(save.isEnabled)

        nick.setText("小爱")
        save.performClick()
        waitForToast("保存成功")
        val p = call("api/user.php", "action" to "profile").getJSONObject("data")
        assertEquals("小爱 alice@example.com", p.getString("nickname") + " " + p.getString("email"))
        // The tab is built again so the values come from a fresh load, not from the edited field.
        v = tab("alice", 7)
        waitUntil { v.text(R.id.etNickname) == "小爱" }
        // The avatar takes the first character of the saved nickname.
        assertEquals("小", v.text(R.id.tvAvatar))
    }
}
