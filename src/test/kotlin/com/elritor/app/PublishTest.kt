/*
 * Covers the house and demand publishing screens opened from MainActivity's publish chooser: their
 * validation toasts, the map picker round trip, the fitment dialog and the stored records, plus
 * CityLocator's permission check, geocoding and cache. open() clicks the publish button, picks a
 * chooser item and builds the activity the chooser started. mapPick() builds MapPickerActivity
 * from the intent the form started, marks its page finished, feeds JavaScript results one poll
 * apart and hands the picker's result back to the form. After each successful submit the stored
 * record is read back through the API, and GeoShadow makes any Geocoder answer with one address
 * whose locality is 上海市.
 */
package com.elritor.app

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.URLEncoder
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** CityLocator builds its own Geocoder, so the geocoder's answer is set for every instance. */
@Implements(Geocoder::class)
class GeoShadow {
    /**
     * Ignores the coordinates and the result count and always returns the same single address.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, n: Int) = listOf(Address(Locale.CHINA).apply { locality = "上海市" })
}

class PublishTest : AppTest() {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * CityLocator's cache of city, coordinates and time; the first test seeds it and the last test
     * reads it back.
     */
    private val locPrefs get() = ctx.getSharedPreferences("location_prefs", 0)

    /** Opens item [item] of MainActivity's 发布 chooser. */
    private fun <T : Activity> open(item: Int, cls: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnPublish).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
        // Building from the intent MainActivity started passes that intent's extras to the new
        // activity.
        return Robolectric.buildActivity(cls, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Returns an empty list while the spinner has no adapter yet, so loaded() can keep polling.
     */
    private fun Activity.items(id: Int) = findViewById<Spinner>(id).adapter?.let { a -> (0 until a.count).map { a.getItem(it) } }.orEmpty()
    private fun Activity.pick(id: Int, pos: Int) { findViewById<Spinner>(id).setSelection(pos); waitUntil { true } }
    private fun Activity.put(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.label(id: Int) = window.decorView.text(id)
    /**
     * Reads the latest toast right after the click, so it fits only checks that toast at once;
     * successful publishes use waitForToast instead.
     */
    private fun Activity.submit(toast: String) {
        findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }
    /**
     * Five property types and three districts are the placeholder plus the loaded entries for the
     * first city.
     */
    private fun Activity.loaded() = waitUntil { items(R.id.spPropertyType).size == 5 && items(R.id.spDistrict).size == 3 }

    /** What MapPickerActivity's page returns from evaluateJavascript: a JSON-quoted string. */
    private fun spot(addr: String, lng: Double, radius: Int) =
        JSONObject.quote("""{"address":"$addr","lng":$lng,"lat":39.9,"radius":$radius}""")

    /** Taps [btn], lets the map page hand [results] to the picker one poll after another, passes the picker's result back. */
    private fun Activity.mapPick(btn: Int, vararg results: String): MapPickerActivity {
        findViewById<View>(btn).performClick()
        val intent = shadowOf(this).nextStartedActivity
        val p = Robolectric.buildActivity(MapPickerActivity::class.java, intent).setup().get()
        val wv = p.findViewById<WebView>(R.id.webView)
        // The page callback is fired by hand, since no page content loads in the test.
        shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        for (r in results) {
            // Each result waits 400 ms of main-looper time first, so the picker has issued its
            // next evaluateJavascript call and the newest callback is the one answered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            shadowOf(wv).lastEvaluatedJavascriptCallback.onReceiveValue(r)
            // The picker must stay open for every result but the last, for example "null" and the
            // cached spot with radius 0 in the sale test.
            assertEquals(r == results.last(), p.isFinishing)
        }
        // Passes the picker's result code and intent back to the form as its activity result.
        shadowOf(this).receiveResult(intent, shadowOf(p).resultCode, shadowOf(p).resultIntent)
        return p
    }

    private fun myFirst(path: String, action: String) =
        call(path, "action" to action, "page" to "1").getJSONObject("data").getJSONArray("list").getJSONObject(0)

    @Test
    fun saleHouseIsCheckedStepByStepPublishedAndMatchesAnotherUsersDemand() {
        // A fresh cached location gives the form and picker a starting city and spot without a
        // location fix.
        locPrefs.edit().putString("located_city", "北京").putString("located_lng", "116.4")
            .putString("located_lat", "39.9").putLong("located_time", System.currentTimeMillis()).commit()
        signIn("bob")
        val a = open(0, PublishHouseActivity::class.java)
        a.loaded()
        assertEquals(listOf("北京", "上海"), a.items(R.id.spCity))
        assertEquals(listOf("请选择", "朝阳区", "海淀区"), a.items(R.id.spDistrict))
        assertEquals(listOf("请选择", "住宅", "公寓", "别墅", "商铺"), a.items(R.id.spPropertyType))
        assertEquals("售价（万元）", a.label(R.id.tvPriceLabel))

        a.put(R.id.etEstate, "望京")
        a.findViewById<View>(R.id.btnEstateSearch).performClick()
        waitUntil { a.label(R.id.tvEstateTip).startsWith("已找到") }
        assertEquals("已找到：望京花园（北京市朝阳区望京街10号）", a.label(R.id.tvEstateTip))
        assertEquals(listOf("望京花园", "北京市朝阳区望京街10号"), listOf(R.id.etEstate, R.id.etAddress).map { a.label(it) })

        // The picker opens on the address and city, with the cached spot; it waits for a real choice.
        val p = a.mapPick(R.id.btnMapPick, "null", spot("望京", 116.4, 0), spot("望京SOHO", 116.48, 800))
        // The expected query encodes address and city with URLEncoder in UTF-8, then appends the
        // cached lng and lat.
        val q = "address=" + URLEncoder.encode("北京市朝阳区望京街10号", "UTF-8") + "&city=" + URLEncoder.encode("北京", "UTF-8")
        assertEquals("https://app.example/pages/map/select.php?$q&lng=116.4&lat=39.9&coordtype=wgs84",
            shadowOf(p.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals(Activity.RESULT_OK, shadowOf(p).resultCode)
        assertEquals(800, shadowOf(p).resultIntent.getIntExtra(MapPickerActivity.RESULT_RADIUS, 0))
        assertEquals("望京SOHO", a.label(R.id.etAddress))

        // Each submit names the first missing field in turn: property type, title, district,
        // price, area, description.
        a.submit("请选择物业类型")
        a.pick(R.id.spPropertyType, 1)
        a.submit("请输入房源标题")
        a.put(R.id.etTitle, "望京两居")
        a.submit("请选择区域")
        a.pick(R.id.spDistrict, 1)
        a.submit("请输入价格")
        a.put(R.id.etPrice, "400")
        a.submit("请输入面积")
        a.put(R.id.etArea, "100")
        a.submit("请填写房源描述")
        a.put(R.id.etContent, "南北通透")
        // Room, hall and toilet counts are filled before the final submit and end up stored as the
        // layout "2室1厅1卫".
        listOf(R.id.etRoom to "2", R.id.etHall to "1", R.id.etToilet to "1").forEach { (id, v) -> a.put(id, v) }
        a.findViewById<View>(R.id.btnSubmit).performClick()
        waitForToast("发布成功")
        assertTrue(a.isFinishing)

        val h = myFirst("api/house.php", "myHouses")
        assertEquals(listOf("望京两居", 1, "2室1厅1卫", 400, 100, "望京花园", "朝阳区", "北京"),
            listOf("title", "deal_type", "layout", "price", "area", "estate_name", "district_name", "city_name").map { h.get(it) })
        val id = h.getInt("id")
        // The new house is also first on page 1 of the public listing.
        assertEquals(id, myFirst("api/house.php", "list").getInt("id"))
        val d = call("api/house.php", "action" to "detail", "id" to "$id").getJSONObject("data")
        assertEquals(listOf("望京SOHO", 116.48, 39.9, "北京市朝阳区望京街10号"),
            listOf("address", "lng", "lat", "estate_address").map { d.get(it) })

        signIn("alice")
        val m = call("api/demand.php", "action" to "matches", "id" to "1", "limit" to "20").getJSONObject("data")
        // Demand 1 of the other account now counts nine matches, with the new house ranked first.
        assertEquals(9, m.getInt("total"))
        assertEquals(id, m.getJSONArray("list").getJSONObject(0).getInt("id"))
    }

    @Test
    fun rentHouseRelabelsPriceDropsUnitPriceAndPublishes() {
        signIn("bob")
        val a = open(0, PublishHouseActivity::class.java)
        a.loaded()
        a.findViewById<View>(R.id.rbRent).performClick()
        assertEquals("月租金（元/月）", a.label(R.id.tvPriceLabel))
        assertEquals(View.GONE, a.findViewById<View>(R.id.etUnitPrice).visibility)
        assertEquals(listOf("请选择", "住宅", "公寓", "写字楼", "商铺"), a.items(R.id.spPropertyType))
        a.put(R.id.etEstate, "不存在")
        a.findViewById<View>(R.id.btnEstateSearch).performClick()
        waitUntil { a.label(R.id.tvEstateTip) == "未找到该小区，将按输入的名称发布" }
        a.pick(R.id.spPropertyType, 3)
        a.pick(R.id.spDistrict, 2)
        // The unit price is typed into the hidden field, yet the detail below stores 0, so the
        // hidden value is not saved for a rent listing.
        listOf(R.id.etTitle to "海淀写字楼", R.id.etPrice to "5000", R.id.etUnitPrice to "9", R.id.etArea to "60.5",
            R.id.etContent to "近地铁").forEach { (id, v) -> a.put(id, v) }
        a.findViewById<View>(R.id.btnSubmit).performClick()
        waitForToast("发布成功")
        assertTrue(a.isFinishing)

        val h = call("api/house.php", "action" to "list", "page" to "1", "deal_type" to "2")
            .getJSONObject("data").getJSONArray("list").getJSONObject(0)
        // With no room counts typed, the stored layout is an empty string.
        assertEquals(listOf("海淀写字楼", 2, "", 5000, 60.5, "不存在", "海淀区"),
            listOf("title", "deal_type", "layout", "price", "area", "estate_name", "district_name").map { h.get(it) })
        val d = call("api/house.php", "action" to "detail", "id" to h.getString("id")).getJSONObject("data")
        assertEquals(listOf("写字楼", 0), listOf("property_type_text", "unit_price").map { d.get(it) })
    }

    @Test
    fun demandChecksFieldsOrdersRangesTakesFiveSpotsAndClearsFitments() {
        signIn("alice")
        val a = open(1, PublishDemandActivity::class.java)
        a.loaded()
        assertEquals(listOf("北京", "上海"), a.items(R.id.spCity))
        assertEquals(listOf("请选择", "住宅", "公寓", "别墅", "商铺"), a.items(R.id.spPropertyType))
        a.findViewById<View>(R.id.rbRent).performClick()
        assertEquals("月租金范围（元/月）", a.label(R.id.tvPriceLabel))
        assertEquals(listOf("请选择", "住宅", "公寓", "写字楼", "商铺"), a.items(R.id.spPropertyType))
        a.findViewById<View>(R.id.rbBuy).performClick()
        assertEquals("价格范围（万元）", a.label(R.id.tvPriceLabel))

        a.submit("请选择物业类型")
        a.pick(R.id.spPropertyType, 3)
        a.submit("请输入需求标题")
        a.put(R.id.etTitle, "求购别墅")
        a.submit("请选择期望区域")
        a.pick(R.id.spDistrict, 1)
        a.submit("请填写需求详情")
        a.put(R.id.etContent, "带花园")
        // Both ranges are entered with min above max; the stored demand has them swapped to
        // 300-500 and 150-200.
        listOf(R.id.etPriceMin to "500", R.id.etPriceMax to "300", R.id.etAreaMin to "200", R.id.etAreaMax to "150")
            .forEach { (id, v) -> a.put(id, v) }

        a.findViewById<View>(R.id.btnFitment).performClick()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        dlg.listView.performItemClick(null, 2, 0)
        dlg.listView.performItemClick(null, 1, 0)
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dlg.isShowing }
        assertEquals("精装、简装", a.label(R.id.btnFitment))
        a.findViewById<View>(R.id.btnFitment).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitUntil { a.label(R.id.btnFitment) == "不限" }
        a.findViewById<View>(R.id.btnFitment).performClick()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(0, again.listView.checkedItemCount)
        again.dismiss()

        // Pick i stores address "地点i", lng 116 + i and radius 100 × i, so pick 5 has radius 500.
        for (i in 1..5) a.mapPick(R.id.btnAddLocation, spot("地点$i", 116.0 + i, 100 * i))
        // Five picks leave nine children in the container, and child 8 holds the fifth spot whose
        // second view reads the 500 m radius.
        assertEquals(9, a.findViewById<LinearLayout>(R.id.llLocations).childCount)
        assertEquals("半径500米", ((a.findViewById<LinearLayout>(R.id.llLocations).getChildAt(8) as LinearLayout).getChildAt(1) as TextView).text)
        // A sixth add only shows the limit toast and starts no picker.
        a.findViewById<View>(R.id.btnAddLocation).performClick()
        assertEquals("最多添加5个目标位置", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity?.component)

        a.findViewById<View>(R.id.btnSubmit).performClick()
        waitForToast("发布成功，有新房源匹配时会推送提醒")
        assertTrue(a.isFinishing)
        val row = myFirst("api/demand.php", "myDemands")
        assertEquals("求购别墅", row.getString("title"))
        val d = call("api/demand.php", "action" to "detail", "id" to row.getString("id")).getJSONObject("data")
        // Fitment is stored as an empty string after being cleared to 不限.
        assertEquals(listOf(300, 500, 150, 200, "别墅", "北京", "朝阳区", ""),
            listOf("price_min", "price_max", "area_min", "area_max", "property_type_text", "city_name", "district_name", "fitment")
                .map { d.get(it) })
        val locs = d.getJSONArray("locations")
        assertEquals(5, locs.length())
        // The third spot keeps lng 116 + 3 = 119 and radius 100 × 3 = 300.
        assertEquals(listOf("地点3", 119, 39.9, 300), listOf("address", "lng", "lat", "radius").map { locs.getJSONObject(2).get(it) })
    }

    @Test
    @Config(shadows = [GeoShadow::class])
    fun cityLocatorNeedsPermissionGeocodesTheLastFixAndCachesTheCity() {
        signIn("alice")
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Starts as "?" so that assertNull shows the callback really ran and passed null.
        var city: String? = "?"
        CityLocator.locate(act) { city = it }
        assertNull(city)

        shadowOf(ctx).grantPermissions(ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 31.2; longitude = 121.5; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix)
        val a = open(1, PublishDemandActivity::class.java)
        // The geocoded city selects the second city, so the district spinner lists that city's
        // districts.
        waitUntil { a.items(R.id.spDistrict) == listOf("请选择", "浦东新区", "徐汇区") }
        assertEquals(1, a.findViewById<Spinner>(R.id.spCity).selectedItemPosition)
        // The city is cached together with the fix's longitude and latitude, stored as strings.
        assertEquals(listOf("上海", "121.5", "31.2"), listOf("located_city", "located_lng", "located_lat").map { locPrefs.getString(it, "") })

        // Cached for a day: answered even without the permission.
        shadowOf(ctx).denyPermissions(ACCESS_FINE_LOCATION)
        CityLocator.locate(act) { city = it }
        assertEquals("上海", city)
    }
}
