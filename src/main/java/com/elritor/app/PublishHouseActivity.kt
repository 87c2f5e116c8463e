/*
 * Collects a sale or rental listing and posts it to the house API, building on
 * PublishBaseActivity. onCreate wires the fixed spinners and buttons, then loadBaseData fills
 * cities and property types. The city and district selections set cityId and districtId, which
 * searchEstate, the map picker and submit read. The radio buttons change dealType through setDeal,
 * which re-filters property types by dealKey. submit validates the required fields, adds optional
 * ones only when they are present, and finishes the screen on success.
 */
package com.elritor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts

// 发布出售/出租房源
class PublishHouseActivity : PublishBaseActivity() {

    /**
     * Evaluated at each property-type rebind, so it follows dealType at the time of the call.
     */
    override val dealKey get() = if (dealType == 1) "sale" else "rent"

    /**
     * Starts as sale, and only setDeal changes it.
     */
    private var dealType = 1              // 1出售 2出租
    private var lng = 0.0
    private var lat = 0.0
    private val elevatorOptions = listOf("有", "无")

    /**
     * Registered in a field initialiser so it exists before the activity starts, as the activity
     * result API requires.
     */
    private val pickAddress =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            val data = res.data
            // A cancelled or empty pick keeps the current address and coordinates.
            if (res.resultCode != RESULT_OK || data == null) return@registerForActivityResult
            findViewById<EditText>(R.id.etAddress).setText(data.getStringExtra(MapPickerActivity.RESULT_ADDRESS) ?: "")
            // Absent extras give 0.0, which submit treats as no location.
            lng = data.getDoubleExtra(MapPickerActivity.RESULT_LNG, 0.0)
            lat = data.getDoubleExtra(MapPickerActivity.RESULT_LAT, 0.0)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_house)

        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        // The leading "不限" is dropped, so a listing offers only concrete directions.
        spinner(R.id.spFace, faceOptions.drop(1))
        spinner(R.id.spFitment, fitmentOptions)
        spinner(R.id.spElevator, elevatorOptions)
        findViewById<RadioButton>(R.id.rbSale).setOnCheckedChangeListener { _, checked -> if (checked) setDeal(1) }
        findViewById<RadioButton>(R.id.rbRent).setOnCheckedChangeListener { _, checked -> if (checked) setDeal(2) }
        findViewById<Button>(R.id.btnEstateSearch).setOnClickListener { searchEstate() }
        findViewById<Button>(R.id.btnMapPick).setOnClickListener {
            // The city name comes from the current cityId and is empty when no city matches.
            pickAddress.launch(
                Intent(this, MapPickerActivity::class.java)
                    .putExtra(MapPickerActivity.EXTRA_ADDRESS, findViewById<EditText>(R.id.etAddress).text.toString().trim())
                    .putExtra(MapPickerActivity.EXTRA_CITY, cities.firstOrNull { it.id == cityId }?.name ?: "")
            )
        }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }

        loadBaseData()
    }

    private fun spinner(id: Int, options: List<String>) {
        findViewById<Spinner>(id).adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, options)
    }

    /** 出售显示售价（万元）与单价；出租显示月租金，并按交易方式重新过滤物业类型 */
    private fun setDeal(type: Int) {
        dealType = type
        findViewById<TextView>(R.id.tvPriceLabel).text = if (type == 1) "售价（万元）" else "月租金（元/月）"
        val unitVisibility = if (type == 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tvUnitPriceLabel).visibility = unitVisibility
        findViewById<View>(R.id.etUnitPrice).visibility = unitVisibility
        bindPropertyTypeSpinner()
    }

    /**
     * Only the first match is used. Its name replaces the typed keyword, and its address fills
     * etAddress only when that field is empty, so an address the user typed is kept.
     */
    private fun searchEstate() {
        val keyword = findViewById<EditText>(R.id.etEstate).text.toString().trim()
        if (cityId <= 0) { toast("请先选择城市"); return }
        if (keyword.isEmpty()) { toast("请输入小区名称"); return }
        Thread {
            val res = ApiClient.post("api/location.php",
                mapOf("action" to "searchEstate", "city_id" to cityId.toString(), "keyword" to keyword))
            runOnUiThread {
                if (res.optInt("code") != 0) { toast(res.optString("message", "查询失败")); return@runOnUiThread }
                val tip = findViewById<TextView>(R.id.tvEstateTip)
                val estate = res.optJSONArray("data")?.optJSONObject(0)
                if (estate == null) {
                    tip.text = "未找到该小区，将按输入的名称发布"
                    return@runOnUiThread
                }
                val address = estate.safeStr("address")
                val name = estate.safeStr("name")
                findViewById<EditText>(R.id.etEstate).setText(name)
                tip.text = "已找到：$name" + if (address.isNotEmpty()) "（$address）" else ""
                val etAddress = findViewById<EditText>(R.id.etAddress)
                if (etAddress.text.isEmpty()) etAddress.setText(address)
            }
        }.start()
    }

    /**
     * The submitting flag ignores repeat taps until the reply arrives.
     */
    private fun submit() {
        if (submitting) return
        val title = findViewById<EditText>(R.id.etTitle).text.toString().trim()
        val content = findViewById<EditText>(R.id.etContent).text.toString().trim()
        val price = num(R.id.etPrice)
        val area = num(R.id.etArea)

        // Checks run in form order and stop at the first failure with a single toast.
        if (propertyTypeId <= 0) { toast("请选择物业类型"); return }
        if (title.isEmpty()) { toast("请输入房源标题"); return }
        if (cityId <= 0) { toast("请选择城市"); return }
        if (districtId <= 0) { toast("请选择区域"); return }
        if (price <= 0) { toast("请输入价格"); return }
        if (area <= 0) { toast("请输入面积"); return }
        if (content.isEmpty()) { toast("请填写房源描述"); return }
        // Length is measured in Kotlin chars, so 1000 characters pass and 1001 are refused.
        if (content.length > 1000) { toast("房源描述不能超过1000字"); return }

        // Elevator position 0 is "有" and is sent as "1". The other position is sent as "0".
        val params = mutableMapOf(
            "action" to "publish",
            "deal_type" to dealType.toString(),
            "property_type" to propertyTypeId.toString(),
            "title" to title,
            "city_id" to cityId.toString(),
            "district_id" to districtId.toString(),
            "content" to content,
            "face" to findViewById<Spinner>(R.id.spFace).selectedItem.toString(),
            "fitment" to findViewById<Spinner>(R.id.spFitment).selectedItem.toString(),
            "elevator" to if (findViewById<Spinner>(R.id.spElevator).selectedItemPosition == 0) "1" else "0"
        )
        findViewById<EditText>(R.id.etEstate).text.toString().trim().let { if (it.isNotEmpty()) params["estate_name"] = it }
        findViewById<EditText>(R.id.etAddress).text.toString().trim().let { if (it.isNotEmpty()) params["address"] = it }
        // Coordinates are sent only when both are non-zero, as after a map pick that returned
        // both.
        if (lng != 0.0 && lat != 0.0) { params["lng"] = lng.toString(); params["lat"] = lat.toString() }
        putIfPositive(params, "price", price)
        putIfPositive(params, "area", area)
        // The unit price is sent only for sales, matching the field that setDeal shows.
        if (dealType == 1) putIfPositive(params, "unit_price", num(R.id.etUnitPrice))
        putIfPositive(params, "room", num(R.id.etRoom)); putIfPositive(params, "hall", num(R.id.etHall))
        putIfPositive(params, "kitchen", num(R.id.etKitchen)); putIfPositive(params, "toilet", num(R.id.etToilet))
        putIfPositive(params, "floor", num(R.id.etFloor)); putIfPositive(params, "total_floor", num(R.id.etTotalFloor))
        val year = num(R.id.etBuildYear)
        // Years outside 1900–2100 are left out without a message. For example, 1998 is sent as
        // "1998", while 98 is not sent.
        if (year in 1900.0..2100.0) putIfPositive(params, "build_year", year)

        // Set only after every check passes, so a failed check leaves the form open to another
        // try.
        submitting = true
        val tvStatus = findViewById<TextView>(R.id.tvStatus)
        tvStatus.text = "正在发布…"
        Thread {
            val res = ApiClient.post("api/house.php", params)
            runOnUiThread {
                // Cleared first so either outcome allows another submit. On success finish closes
                // the screen, and on failure the status line is emptied.
                submitting = false
                if (res.optInt("code") == 0) {
                    Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else { tvStatus.text = ""; toast(res.optString("message", "发布失败")) }
            }
        }.start()
    }
}
