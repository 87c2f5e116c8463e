/*
 * Collects a buy or rent demand from a form and posts it to the demand API on a background thread.
 * onCreate wires each widget and then calls loadBaseData. Checking a demand-type radio button sets
 * demandType, which switches the price label and dealKey, and the property type spinner is
 * rebound. Target locations return from a map picker into mapLocations, and every add or delete
 * redraws the list through renderLocations. submit validates the fields, orders some ranges,
 * builds the parameter map and sends it, and the inherited submitting flag blocks repeat taps
 * until the reply reaches the UI thread.
 */
package com.elritor.app

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

// 发布求购/求租需求
class PublishDemandActivity : PublishBaseActivity() {

    /**
     * Reads demandType on every access, so it is "sale" from the start (demandType 1) and becomes
     * "rent" once the rent button is checked.
     */
    override val dealKey get() = if (demandType == 1) "sale" else "rent"

    /**
     * One target area: a map point with its address and a radius in metres, as renderLocations
     * labels it.
     */
    private data class MapLocation(val address: String, val lng: Double, val lat: Double, val radius: Int)

    /**
     * Kept in the order added; each entry's index becomes the i in the addresses[i], lngs[i],
     * lats[i] and radiuses[i] keys that submit sends.
     */
    private val mapLocations = ArrayList<MapLocation>()

    private var demandType = 1            // 1求购 2求租

    /**
     * Position plus one is sent as urgency, so 普通 is 1 and 非常紧急 is 3.
     */
    private val urgencyOptions = listOf("普通", "紧急", "非常紧急")
    /**
     * Holds fitment names in tick order without duplicates; submit joins them with commas.
     */
    private val selectedFitments = ArrayList<String>()

    /**
     * Registered as a field so the launcher exists before the activity starts, which the activity
     * result API requires.
     */
    private val pickLocation =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) {
                val data = res.data ?: return@registerForActivityResult
                // Missing extras fall back to an empty address, 0.0 coordinates and a 1000 m
                // radius.
                val loc = MapLocation(
                    data.getStringExtra(MapPickerActivity.RESULT_ADDRESS) ?: "",
                    data.getDoubleExtra(MapPickerActivity.RESULT_LNG, 0.0),
                    data.getDoubleExtra(MapPickerActivity.RESULT_LAT, 0.0),
                    data.getIntExtra(MapPickerActivity.RESULT_RADIUS, 1000)
                )
                // A point whose longitude or latitude is exactly 0.0, which is also the fallback
                // for an absent extra, is dropped; the five-location limit is checked only when
                // the picker is opened.
                if (loc.lng != 0.0 && loc.lat != 0.0) {
                    mapLocations.add(loc)
                    renderLocations()
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_demand)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        setupSpinners()
        setupDemandType()
        setupFitment()
        setupLocations()
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }

        loadBaseData()
    }

    // ===== 意向目标区域（最多5个地址，地图周边范围找房）=====

    private fun setupLocations() {
        findViewById<Button>(R.id.btnAddLocation).setOnClickListener {
            // With five entries already listed, the picker is never launched.
            if (mapLocations.size >= 5) {
                toast("最多添加5个目标位置")
                return@setOnClickListener
            }
            // Uses an empty city name when the spinner position has no matching entry in cities,
            // such as before any cities are loaded.
            val cityName = cities.getOrNull(findViewById<Spinner>(R.id.spCity).selectedItemPosition)?.name ?: ""
            pickLocation.launch(
                Intent(this, MapPickerActivity::class.java).putExtra(MapPickerActivity.EXTRA_CITY, cityName)
            )
        }
    }

    /**
     * Rebuilds every row from mapLocations instead of patching views, so row indexes match list
     * indexes after each add or delete.
     */
    private fun renderLocations() {
        val ll = findViewById<LinearLayout>(R.id.llLocations)
        ll.removeAllViews()
        // Converts dp to pixels by hand; at density 2.0 the 10 dp padding becomes 20 px.
        val dp = resources.displayMetrics.density
        mapLocations.forEachIndexed { i, loc ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding((10 * dp).toInt(), (5 * dp).toInt(), 0, (5 * dp).toInt())
            }
            val addr = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // An empty address shows the placeholder 已选位置 instead.
                text = loc.address.ifEmpty { "已选位置" }
                setTextColor(ContextCompat.getColor(this@PublishDemandActivity, R.color.textMain)); textSize = 13f
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
            }
            val rad = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
                text = "半径${loc.radius}米"
                setTextColor(ContextCompat.getColor(this@PublishDemandActivity, R.color.primary)); textSize = 12f
                setTypeface(null, Typeface.BOLD)
            }
            val del = TextView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT
                )
                text = "×"; textSize = 18f
                gravity = Gravity.CENTER
                setPadding((10 * dp).toInt(), 0, (5 * dp).toInt(), 0)
                setTextColor(ContextCompat.getColor(this@PublishDemandActivity, R.color.textSub))
                setOnClickListener {
                    // Removing by the captured index works because the full redraw that follows
                    // gives every row a fresh index.
                    mapLocations.removeAt(i)
                    renderLocations()
                }
            }
            row.addView(addr); row.addView(rad); row.addView(del)
            ll.addView(row)
            // Adds a 1 px divider only between rows: three locations give two dividers and none
            // after the last.
            if (i < mapLocations.size - 1) {
                ll.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    setBackgroundColor(0xFFEEEEEE.toInt())
                })
            }
        }
    }

    private fun setupSpinners() {
        findViewById<Spinner>(R.id.spFace).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, faceOptions)
        findViewById<Spinner>(R.id.spUrgency).adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, urgencyOptions)
    }

    private fun setupDemandType() {
        // Only the newly checked button acts, since the other receives checked = false; each type
        // change also rebinds the property type spinner.
        findViewById<RadioButton>(R.id.rbBuy).setOnCheckedChangeListener { _, checked ->
            if (checked) {
                demandType = 1
                findViewById<TextView>(R.id.tvPriceLabel).text = "价格范围（万元）"
                bindPropertyTypeSpinner()
            }
        }
        findViewById<RadioButton>(R.id.rbRent).setOnCheckedChangeListener { _, checked ->
            if (checked) {
                demandType = 2
                findViewById<TextView>(R.id.tvPriceLabel).text = "月租金范围（元/月）"
                bindPropertyTypeSpinner()
            }
        }
    }

    private fun setupFitment() {
        val btn = findViewById<Button>(R.id.btnFitment)
        // Created once in setup and passed to every dialog, so ticks made earlier are still shown
        // when the dialog is reopened.
        val checked = BooleanArray(fitmentOptions.size)
        btn.setOnClickListener {
            // Confirm writes the joined names onto the button, or 不限 when none are picked; Clear
            // empties both the tick array and the list, so the next dialog opens with nothing
            // ticked.
            AlertDialog.Builder(this)
                .setTitle("装修要求（可多选）")
                .setMultiChoiceItems(fitmentOptions.toTypedArray(), checked) { _, idx, isChecked ->
                    val name = fitmentOptions[idx]
                    // The membership check keeps a name from being added twice.
                    if (isChecked) { if (name !in selectedFitments) selectedFitments.add(name) }
                    else selectedFitments.remove(name)
                }
                .setPositiveButton("确定") { _, _ ->
                    btn.text = if (selectedFitments.isEmpty()) "不限" else selectedFitments.joinToString("、")
                }
                .setNeutralButton("清除") { _, _ ->
                    checked.fill(false); selectedFitments.clear(); btn.text = "不限"
                }
                .show()
        }
    }

    private fun submit() {
        // Stops a second send while a request is still in flight.
        if (submitting) return
        val title = findViewById<EditText>(R.id.etTitle).text.toString().trim()
        val content = findViewById<EditText>(R.id.etContent).text.toString().trim()

        // Checks run in this order and stop at the first failure with its toast; content longer
        // than 1000 characters is refused.
        if (propertyTypeId <= 0) { toast("请选择物业类型"); return }
        if (title.isEmpty()) { toast("请输入需求标题"); return }
        if (cityId <= 0) { toast("请选择期望城市"); return }
        if (districtId <= 0) { toast("请选择期望区域"); return }
        if (content.isEmpty()) { toast("请填写需求详情"); return }
        if (content.length > 1000) { toast("需求详情不能超过1000字"); return }

        // 发布前把"最小>最大"的价格/面积/年代范围自动互换
        val pMin = num(R.id.etPriceMin); val pMax = num(R.id.etPriceMax)
        val aMin = num(R.id.etAreaMin); val aMax = num(R.id.etAreaMax)
        val rMin = num(R.id.etRoomMin); val rMax = num(R.id.etRoomMax)
        val hMin = num(R.id.etHallMin); val hMax = num(R.id.etHallMax)
        val tMin = num(R.id.etToiletMin); val tMax = num(R.id.etToiletMax)
        val fMin = num(R.id.etFloorMin); val fMax = num(R.id.etFloorMax)
        val yMin = num(R.id.etYearMin); val yMax = num(R.id.etYearMax)
        // Only price, area and build year are reordered; room, hall, toilet and floor bounds are
        // sent as entered. For example, a price of 300 and 200 becomes min 200 and max 300.
        val (pMinS, pMaxS) = ordered(pMin, pMax)
        val (aMinS, aMaxS) = ordered(aMin, aMax)
        val (yMinS, yMaxS) = ordered(yMin, yMax)

        // The urgency value is the spinner item's list index plus one, and a non-string selection
        // falls back to 普通, which gives 1.
        val params = mutableMapOf(
            "action" to "publish",
            "demand_type" to demandType.toString(),
            "property_type" to propertyTypeId.toString(),
            "title" to title,
            "city_id" to cityId.toString(),
            "district_id" to districtId.toString(),
            "content" to content,
            "urgency" to (urgencyOptions.indexOf(findViewById<Spinner>(R.id.spUrgency).selectedItem as? String ?: "普通") + 1).toString()
        )
        // 数值选填：填了才传
        putIfPositive(params, "price_min", pMinS)
        putIfPositive(params, "price_max", pMaxS)
        putIfPositive(params, "area_min", aMinS)
        putIfPositive(params, "area_max", aMaxS)
        putIfPositive(params, "room_min", rMin); putIfPositive(params, "room_max", rMax)
        putIfPositive(params, "hall_min", hMin); putIfPositive(params, "hall_max", hMax)
        putIfPositive(params, "toilet_min", tMin); putIfPositive(params, "toilet_max", tMax)
        putIfPositive(params, "floor_min", fMin); putIfPositive(params, "floor_max", fMax)
        // A build year outside 1900 to 2100, such as 85, is left out entirely.
        if (yMinS in 1900.0..2100.0) putIfPositive(params, "build_year_min", yMinS)
        if (yMaxS in 1900.0..2100.0) putIfPositive(params, "build_year_max", yMaxS)
        // 朝向 / 装修要求（非必填，选了才传）
        (findViewById<Spinner>(R.id.spFace).selectedItem as? String)?.let {
            // 不限 means no preference, so no face key is sent.
            if (it != "不限") params["face"] = it
        }
        if (selectedFitments.isNotEmpty()) params["fitment"] = selectedFitments.joinToString(",")
        // 意向位置（分组 i=0..n-1）：地点(address/lng/lat) + 半径radius 共同构成一个范围
        mapLocations.forEachIndexed { i, m ->
            params["addresses[$i]"] = m.address
            // With two locations the keys run addresses[0] and addresses[1], and likewise for
            // lngs, lats and radiuses.
            params["lngs[$i]"] = m.lng.toString()
            params["lats[$i]"] = m.lat.toString()
            params["radiuses[$i]"] = m.radius.toString()
        }

        // The flag is set before the thread starts and cleared on the UI thread when the reply
        // comes back, so either outcome re-enables submit.
        submitting = true; setStatus("正在发布…")
        Thread {
            // The network post runs off the main thread; its result is handled inside
            // runOnUiThread because the handling touches views.
            val res = ApiClient.post("api/demand.php", params)
            runOnUiThread {
                submitting = false
                // A code of 0 counts as success and closes the screen; otherwise the status hint
                // is restored and the server message, or 发布失败, is shown.
                if (res.optInt("code") == 0) {
                    Toast.makeText(this, "发布成功，有新房源匹配时会推送提醒", Toast.LENGTH_LONG).show()
                    finish()
                } else { setStatus(""); toast(res.optString("message", "发布失败")) }
            }
        }.start()
    }

    /** 最小/最大均 >0 且写反了就互换 */
    private fun ordered(a: Double, b: Double): Pair<Double, Double> =
        if (a > 0 && b > 0 && a > b) b to a else a to b

    private fun setStatus(text: String) {
        // An empty string restores the default hint instead of blanking the view.
        findViewById<TextView>(R.id.tvStatus).text = text.ifEmpty { "发布后有新房源匹配时将推送提醒" }
    }
}
