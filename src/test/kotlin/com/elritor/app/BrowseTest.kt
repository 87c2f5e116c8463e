/*
 * Robolectric tests of browsing: each test builds activities, taps views and follows the intents
 * the app starts, checking list order, detail texts and the extras handed to the next screen. The
 * helpers chain together. main() opens a tab and waits for rows. ids() taps every row and reads
 * one id extra from each started intent. next() turns such an intent into a live activity for the
 * following step. started() pops the application's queue of started intents, so every tap that
 * launches a screen must be matched by exactly one started() call, in order, or later reads get
 * the wrong intent.
 */
package com.elritor.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class BrowseTest : AppTest() {
    /**
     * H and D are the int extra keys that house and demand screens receive; the tests read them
     * back from started intents and also use them to open screens directly.
     */
    private val H = "house_id"
    private val D = "demand_id"

    /**
     * Takes the oldest started intent off the application's queue; because the return type is
     * non-null, it throws when nothing was started instead of handing back null.
     */
    private fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /**
     * Checks the intent's target class before building, so a tap that opened the wrong screen
     * fails here instead of at a later findViewById; setup() runs the activity through create,
     * start and resume.
     */
    private inline fun <reified T : Activity> next(i: Intent = started()): T {
        assertEquals(T::class.java.name, i.component!!.className)
        return Robolectric.buildActivity(T::class.java, i).setup().get()
    }

    /**
     * Opens T straight away with one int extra, without any tap, which lets a test use an id that
     * no list row carries, such as 999.
     */
    private inline fun <reified T : Activity> open(key: String, id: Int) = next<T>(Intent(RuntimeEnvironment.getApplication(), T::class.java).putExtra(key, id))

    /** MainActivity (a guest's if [guest]) on [tab]: that tab's view, once its list has rows. */
    private fun main(tab: Int, guest: Boolean = false): View {
        val m = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("guest", guest)).setup().get()
        m.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        var v: View? = null
        // Fragments are found by the tag "tab_" plus the tab index; the wait re-reads the fragment
        // each time because its view and its asynchronously loaded rows may not exist yet.
        waitUntil { v = m.supportFragmentManager.findFragmentByTag("tab_$tab")?.view; (v?.rows() ?: 0) > 0 }
        return v!!
    }

    private fun View.rv() = findViewById<RecyclerView>(R.id.rvList)
    private fun View.rows() = rv().adapter!!.itemCount
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.texts(vararg ids: Int) = ids.map { text(it) }
    /**
     * Throws a ClassCastException when called on a view that is not a ViewGroup.
     */
    private fun View.children() = (this as ViewGroup).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
    private fun Activity.view() = window.decorView

    private fun View.row(i: Int): View {
        val rv = rv()
        // Measuring and laying out at an exact 1000 by 30000 px gives every row room to be bound;
        // findViewHolderForAdapterPosition returns null for an unbound position, and the !! then
        // fails the test.
        rv.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(30000, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1000, 30000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** After [act] (which reloads or adds a page), the [key] extra that tapping each row opens. */
    private fun View.ids(key: String, act: (() -> Unit)? = null): List<Int> {
        // The row count n is read after act returns. A reload that empties the list at once
        // therefore waits for any new rows (n = 0), while a tap on the more button waits for rows
        // past the old count (n = 10).
        if (act != null) { act(); val n = rows(); waitUntil { rows() > n } }
        // Each row tap starts one activity, and its intent is popped immediately so the queue
        // stays in step; a missing extra reads as 0.
        return (0 until rows()).map { row(it).performClick(); started().getIntExtra(key, 0) }
    }

    private fun loginDialog(screen: Activity) {
        screen.view().click(R.id.btnConsult)
        // The latest dialog must be an AlertDialog; its positive button is checked by its label
        // before it is tapped.
        val b = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("去登录", b.text)
        b.performClick()
        // Runs the work that the button tap posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
    }

    private fun consultToast(screen: Activity, text: String) {
        screen.view().click(R.id.btnConsult)
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun guestBrowsesHousesAndOpensOneWithPhotosMapAndContacts() {
        val v = main(0, guest = true)
        // The first page holds ten rows, newest id first: 15 down to 6.
        assertEquals((15 downTo 6).toList(), v.ids(H))
        // The more button appends the next page, giving 15 down to 1, and then hides because no
        // further page is left.
        assertEquals((15 downTo 1).toList(), v.ids(H) { v.click(R.id.btnMore) })
        assertEquals(View.GONE, v.findViewById<View>(R.id.btnMore).visibility)
        assertEquals(listOf(15, 13, 4, 3, 2, 1), v.ids(H) { v.click(R.id.tabSecond) })
        assertEquals(listOf(12, 8, 7), v.ids(H) { v.click(R.id.tabNew) })
        // A tab tapped while another tab's page is loading: its own list comes, not the other's.
        assertEquals(listOf(15, 13, 4, 3, 2, 1), v.ids(H) { v.click(R.id.tabAll); v.click(R.id.tabSecond) })
        assertEquals(listOf(14, 11, 10, 9, 6, 5), v.ids(H) { v.click(R.id.tabRent) })
        val et = v.findViewById<EditText>(R.id.etKeyword)
        // The spaces around the keyword do not stop the match, and one row is found.
        et.setText(" 望京 ")
        assertEquals(listOf(14), v.ids(H) { et.onEditorAction(EditorInfo.IME_ACTION_SEARCH) })
        // The keyword stays applied when switching back to the all tab, which now lists 14, 2 and
        // 1.
        assertEquals(listOf(14, 2, 1), v.ids(H) { v.click(R.id.tabAll) })

        // Row 2 of 14, 2, 1 is house 1, the id the map URL below carries.
        v.row(2).performClick()
        val d = next<HouseDetailActivity>()
        val g = d.findViewById<ViewGroup>(R.id.galleryLayout)
        // The gallery fills asynchronously, so the wait covers the photo load before its children
        // are counted.
        waitUntil { g.childCount > 0 }
        assertEquals(listOf("望京花园南北通透两居", "出售", "420万", "2室1厅1卫 · 89㎡ · 12层 · 南北", "北京 · 朝阳区 · 望京花园",
            "类型：住宅\n小区：望京花园\n地址：北京市朝阳区望京街10号\n建成年代：2008", "满五唯一，业主诚心出售，随时看房。", "鲍勃经纪"),
            d.view().texts(R.id.tvTitle, R.id.tvDeal, R.id.tvPrice, R.id.tvSpec, R.id.tvAddr, R.id.tvDetail, R.id.tvContent, R.id.tvContact))
        assertEquals(3, g.children().filterIsInstance<ImageView>().size)
        // Tapping the second photo passes index 1 and all three photo URLs, in gallery order, to
        // the viewer.
        g.getChildAt(1).performClick()
        val img = started()
        assertEquals(ImageViewerActivity::class.java.name, img.component!!.className)
        assertEquals(1, img.getIntExtra("index", 0))
        assertEquals(listOf("red.png", "green.png", "blue.png"), img.getStringArrayExtra("urls")!!.map { it.substringAfterLast('/') })

        d.view().click(R.id.btnMap)
        val map = next<MapViewerActivity>()
        assertEquals("https://app.example/pages/map/house.php?id=1", shadowOf(map.findViewById<WebView>(R.id.webView)).lastLoadedUrl)

        // The first contact row dials the number and the second copies its value to the clipboard
        // with a toast; the third row is only counted here.
        val rows = d.findViewById<View>(R.id.contactList).children()
        assertEquals(3, rows.size)
        rows[0].performClick()
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:13900000002"), started().let { listOf(it.action, it.dataString) })
        rows[1].performClick()
        assertEquals("微信已复制：bob_agent", ShadowToast.getTextOfLatestToast())
        assertEquals("bob_agent", d.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        loginDialog(d)
    }

    @Test
    fun consultOnAHouseRefusesUnloadedAndOwnHousesElseOpensTheChat() {
        signIn("alice")
        // An unknown id ends in a toast, and consulting then refuses with its own toast because
        // the house never loaded.
        val gone = open<HouseDetailActivity>(H, 999)
        waitForToast("房源不存在")
        consultToast(gone, "房源信息未加载")

        val v = main(0)
        v.findViewById<EditText>(R.id.etKeyword).setText("徐家汇")
        // The search button gives the same kind of reload as the IME search action.
        assertEquals(listOf(13, 10, 9), v.ids(H) { v.click(R.id.btnSearch) })
        // Row 1 (house 10) is the signed-in user's own rental; its price text is used as the sign
        // that loading has finished.
        v.row(1).performClick()
        val own = next<HouseDetailActivity>()
        waitUntil { own.view().text(R.id.tvPrice) == "5500元/月" }
        assertEquals("出租", own.view().text(R.id.tvDeal))
        consultToast(own, "这是您自己发布的房源")

        v.row(0).performClick()
        val other = next<HouseDetailActivity>()
        waitUntil { other.view().text(R.id.tvTitle) == "徐汇临街商铺出售" }
        other.view().click(R.id.btnConsult)
        val chat = started()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The chat receives house 13 and the owner's user id 3; the demand extra is absent, so it
        // reads 0.
        assertEquals(listOf(13, 3, 0), listOf(H, "user_id", D).map { chat.getIntExtra(it, 0) })
        assertEquals("徐汇临街商铺出售", chat.getStringExtra("title"))
    }

    @Test
    fun guestBrowsesDemandsAndOpensOneButMustLogInToConsult() {
        val v = main(1, guest = true)
        // Ten demands, newest first; the more page adds 2 and 1, while demand 3, which a later
        // test shows as closed, is never listed.
        assertEquals((13 downTo 4).toList(), v.ids(D))
        assertEquals((13 downTo 4) + listOf(2, 1), v.ids(D) { v.click(R.id.btnMore) })
        assertEquals(View.GONE, v.findViewById<View>(R.id.btnMore).visibility)
        assertEquals(listOf(13, 10, 8, 6, 4, 1), v.ids(D) { v.click(R.id.tabBuy) })
        // The same race as in the house test: tapping buy while the all page is loading still
        // yields only the buy list.
        assertEquals(listOf(13, 10, 8, 6, 4, 1), v.ids(D) { v.click(R.id.tabAll); v.click(R.id.tabBuy) })
        assertEquals(listOf(12, 11, 9, 7, 5, 2), v.ids(D) { v.click(R.id.tabRent) })
        val et = v.findViewById<EditText>(R.id.etKeyword)
        et.setText("国贸")
        assertEquals(listOf(2), v.ids(D) { et.onEditorAction(EditorInfo.IME_ACTION_SEARCH) })
        assertEquals(listOf(2, 1), v.ids(D) { v.click(R.id.tabAll) })

        // The row is opened through its detail button here; the consulting test taps the row
        // itself.
        v.row(1).click(R.id.btnDetail)
        val d = next<DemandDetailActivity>()
        waitUntil { d.view().text(R.id.tvTitle) == "朝阳区求购两居室" }
        assertEquals(listOf("求购", "进行中", "住宅", "80-120㎡", "300-500万", "2-3室", "北京 · 朝阳区 · 望京花园", "2025-02-01 09:00:00", "爱丽丝"),
            d.view().texts(R.id.tvType, R.id.tvStatus, R.id.tvPropertyType, R.id.tvAreaRange, R.id.tvPriceRange, R.id.tvRoom,
                R.id.tvLocation, R.id.tvPublishTime, R.id.tvContact))
        // Reads the text of each TextView child of a container, in order.
        fun lines(id: Int) = d.findViewById<View>(id).children().map { (it as TextView).text.toString() }
        assertEquals(listOf("北京市朝阳区望京街10号 · 半径1000米", "北京市朝阳区建国门外大街1号 · 半径2000米"), lines(R.id.locationList))
        assertEquals(listOf("电话：13900000001（点击拨打）", "微信：alice_wx（点击复制）"), lines(R.id.contactList))
        // A guest who taps consult gets the login dialog instead of a chat.
        loginDialog(d)
    }

    @Test
    fun consultingADemandSendsAMessageThatReachesTheOwnersList() {
        signIn("carol")
        val v = main(1)
        v.findViewById<EditText>(R.id.etKeyword).setText("国贸")
        assertEquals(listOf(2, 1), v.ids(D) { v.click(R.id.btnSearch) })
        v.row(1).performClick()
        val d = next<DemandDetailActivity>()
        waitUntil { d.view().text(R.id.tvTitle) == "朝阳区求购两居室" }
        d.view().click(R.id.btnConsult)
        val i = started()
        // Demand 1 and its owner, user 1, reach the chat, with no house id.
        assertEquals(listOf(1, 1, 0), listOf(D, "user_id", H).map { i.getIntExtra(it, 0) })
        assertEquals("朝阳区求购两居室", i.getStringExtra("title"))
        val chat = next<ChatActivity>(i)
        chat.findViewById<EditText>(R.id.etInput).setText("还在找房吗？")
        chat.view().click(R.id.btnSend)
        // The message counts as sent once the chat list shows it.
        waitUntil { chat.findViewById<RecyclerView>(R.id.rvChat).adapter!!.itemCount == 1 }

        signIn("alice")
        // Tab 2 of the other account's main screen is its conversation list; row 0 is the message
        // just sent.
        val row = main(2).row(0)
        assertEquals(listOf("需求", "朝阳区求购两居室", "还在找房吗？"), row.texts(R.id.tvType, R.id.tvTitle, R.id.tvContent))
        // The server's own record links the message to demand 1, to no house, and to user 3 as the
        // other side.
        val m = call("api/message.php", "action" to "list", "page" to "1", "page_size" to "20")
            .getJSONObject("data").getJSONArray("list").getJSONObject(0)
        assertEquals(listOf(1, 0, 3), listOf(D, H, "other_id").map { m.getInt(it) })
    }

    @Test
    fun ownDemandsOpenFromMyDemandsAndRefuseConsulting() {
        signIn("alice")
        // An unknown demand id behaves like an unknown house: a toast, then a refusal to consult.
        val gone = open<DemandDetailActivity>(D, 999)
        waitForToast("需求不存在")
        consultToast(gone, "需求信息未加载")

        val v = main(4)
        // Tab 4 lists the signed-in user's own demands as 2, 1, 3, with closed demand 3 last and
        // not in id order.
        assertEquals(listOf(2, 1, 3), v.ids(D))
        v.row(0).performClick()
        val rent = next<DemandDetailActivity>()
        waitUntil { rent.view().text(R.id.tvTitle) == "国贸附近求租一居" }
        assertEquals(listOf("求租", "进行中", "≤60㎡", "3000-5000元/月", "1-不限室"),
            rent.view().texts(R.id.tvType, R.id.tvStatus, R.id.tvAreaRange, R.id.tvPriceRange, R.id.tvRoom))
        // Consulting one's own demand is refused with a toast and starts nothing.
        consultToast(rent, "这是您自己发布的需求")
        v.row(2).performClick()
        val closed = next<DemandDetailActivity>()
        waitUntil { closed.view().text(R.id.tvStatus) == "已关闭" }
        // A range with only a lower bound is shown with ≥.
        assertEquals("≥200㎡", closed.view().text(R.id.tvAreaRange))
    }

    @Test
    fun aPhotoViewReboundToACachedPhotoKeepsItWhenAnEarlierLoadEnds() {
        // The photo URL is the server base URL from the saved preferences plus a path under
        // images.
        val red = RuntimeEnvironment.getApplication().getSharedPreferences(ApiClient.PREFS, 0)
            .getString(ApiClient.KEY_SERVER, "") + "images/red.png"
        val iv = ImageView(RuntimeEnvironment.getApplication())
        ImageLoader.load(red, iv)
        waitUntil { iv.drawable != null }
        // A second load for a different photo is started on the same view and held unanswered.
        val late = Held { ImageLoader.load(it + "late.png", iv) }
        // Rebinding to the photo already loaded once sets the drawable with no wait, since it is
        // read on the very next line.
        ImageLoader.load(red, iv)
        val shown = (iv.drawable as BitmapDrawable).bitmap
        late.answer(File("stubs/images/green.png").readBytes())
        // Gives the late reply time to land; the view must still hold the very same bitmap object.
        settle { (iv.drawable as? BitmapDrawable)?.bitmap !== shown }
        assertSame(shown, (iv.drawable as BitmapDrawable).bitmap)
    }

    /**
     * Builds one MotionEvent with one finger pointer per x value, all at y = 200, with pointer ids
     * 0, 1 and so on, and sends it to the view.
     */
    private fun touch(v: View, action: Int, vararg xs: Float) {
        val t = SystemClock.uptimeMillis()
        val p = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val c = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it]; y = 200f; pressure = 1f; size = 1f } }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xs.size, p, c, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /** Two fingers put down at [moves]'s first pair of x, then moved through the rest: a pinch. */
    private fun pinch(v: View, vararg moves: Pair<Float, Float>) {
        // Encodes pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to
        // the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(v, MotionEvent.ACTION_DOWN, moves[0].first)
        touch(v, MotionEvent.ACTION_POINTER_DOWN or second, moves[0].first, moves[0].second)
        moves.drop(1).forEach { touch(v, MotionEvent.ACTION_MOVE, it.first, it.second) }
        touch(v, MotionEvent.ACTION_POINTER_UP or second, moves.last().first, moves.last().second)
        touch(v, MotionEvent.ACTION_UP, moves.last().first)
    }

    /**
     * Reads the horizontal scale out of the view's image matrix.
     */
    private fun ImageView.scale() = FloatArray(9).also { imageMatrix.getValues(it) }[Matrix.MSCALE_X]

    @Test
    fun imageViewerPagesZoomsNoSmallerThanTheFitAndClosesOnATap() {
        val d = open<HouseDetailActivity>(H, 1)
        val g = d.findViewById<ViewGroup>(R.id.galleryLayout)
        waitUntil { g.childCount == 3 }
        g.getChildAt(1).performClick()
        val v = next<ImageViewerActivity>()
        // Index 1 is shown one-based, as 2 of 3.
        assertEquals("2 / 3", v.view().text(R.id.tvIndicator))
        val vp = v.findViewById<ViewPager2>(R.id.vpImages)
        vp.setCurrentItem(2, false)
        assertEquals("3 / 3", v.view().text(R.id.tvIndicator))

        // An exact 400 by 400 px layout binds the pages, and the page at position 2 gets that
        // size.
        val spec = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY)
        vp.measure(spec, spec)
        vp.layout(0, 0, 400, 400)
        val iv = (vp.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(2)!!.itemView as TouchImageView
        iv.tag = null // the loader's photo, should it come, is not put over this one
        iv.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
        // A 200 by 100 bitmap in a 400 by 400 view fits at min(400/200, 400/100) = 2.
        assertEquals(2f, iv.scale(), 0.01f)
        // The finger spread grows from 200 to 240 to 360 px, a factor of 1.8 that would give 3.6,
        // yet the scale ends at 3.
        pinch(iv, 100f to 300f, 80f to 320f, 20f to 380f)
        assertEquals(3f, iv.scale(), 0.01f)
        // The spread shrinks from 360 to 180 px, halving the 3 to 1.5, but the scale stops at the
        // fit of 2.
        pinch(iv, 20f to 380f, 40f to 360f, 110f to 290f)
        assertEquals(2f, iv.scale(), 0.01f)

        // The 500 ms runs of the looper before and after the tap let delayed work run, so a close
        // that is posted with a delay is seen by isFinishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        touch(iv, MotionEvent.ACTION_DOWN, 200f)
        touch(iv, MotionEvent.ACTION_UP, 200f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(v.isFinishing)
    }
}
