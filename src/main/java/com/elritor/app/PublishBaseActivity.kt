/*
 * Loads city and property-type lists from the server on a background thread, then fills three
 * spinners on the UI thread and keeps the chosen ids in fields that subclasses read. Picking a
 * city calls loadDistricts, which refills the district spinner. When bindCitySpinner runs,
 * autoSelectCity may also pick a city from the device location, unless the user has already
 * touched the city spinner. Subclasses supply dealKey, which filters property types. They can use
 * num and putIfPositive to add optional numeric fields to a request.
 */
package com.elritor.app

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray

/** 发布页共用：城市/区域/物业类型下拉与基础数据加载、选填数字、提示。 */
abstract class PublishBaseActivity : AppCompatActivity() {

    /** 物业类型按交易方式过滤："sale" 或 "rent"。 */
    protected abstract val dealKey: String

    /**
     * dealTypes holds the server's deal_types text, a comma-separated list that
     * bindPropertyTypeSpinner matches against dealKey.
     */
    protected data class PropertyType(val id: Int, val name: String, val dealTypes: String)
    protected data class City(val id: Int, val name: String)
    protected data class District(val id: Int, val name: String)

    protected val propertyTypes = ArrayList<PropertyType>()
    protected val cities = ArrayList<City>()
    protected val districts = ArrayList<District>()

    /**
     * Zero means nothing is selected; a cityId of zero or less makes loadDistricts clear the
     * district list without a request.
     */
    protected var cityId = 0
    protected var districtId = 0
    protected var propertyTypeId = 0
    protected var submitting = false

    protected val faceOptions = listOf("不限", "东", "南", "西", "北", "东南", "东北", "西南", "西北", "南北通透")
    protected val fitmentOptions = listOf("毛坯", "简装", "精装", "豪华装修")

    /**
     * Both requests run one after the other on one worker thread. Their results are applied inside
     * runOnUiThread, so the lists and spinners are only changed on the main thread.
     */
    protected fun loadBaseData() {
        Thread {
            val cityRes = ApiClient.post("api/location.php", mapOf("action" to "getCities"))
            val ptRes = ApiClient.post("api/house.php", mapOf("action" to "propertyTypes"))
            runOnUiThread {
                // If the city call fails, nothing is shown and the city list keeps its old
                // contents; only a property-type failure shows a toast.
                if (cityRes.optInt("code") == 0) {
                    val arr = cityRes.optJSONArray("data") ?: JSONArray()
                    cities.clear()
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { cities.add(City(it.optInt("id"), it.safeStr("name"))) }
                    }
                    bindCitySpinner()
                }
                if (ptRes.optInt("code") == 0) {
                    // Property types sit under data.list, while cities and districts are arrays
                    // directly under data.
                    val list = ptRes.optJSONObject("data")?.optJSONArray("list") ?: JSONArray()
                    propertyTypes.clear()
                    for (i in 0 until list.length()) {
                        list.optJSONObject(i)?.let {
                            propertyTypes.add(PropertyType(it.optInt("id"), it.safeStr("name"), it.safeStr("deal_types")))
                        }
                    }
                    bindPropertyTypeSpinner()
                } else toast(ptRes.optString("message", "物业类型加载失败"))
            }
        }.start()
    }

    // 城市下拉：定位后自动选中期望城市（仅用户未手动改过时生效）
    protected var cityTouched = false
    protected fun bindCitySpinner() {
        val sp = findViewById<Spinner>(R.id.spCity)
        // The city spinner has no placeholder entry, so position 0 is already a real city, and the
        // first selection sets cityId right away.
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, cities.map { it.name })
        // Returning false lets the spinner still handle the touch; the listener only records that
        // the user interacted.
        sp.setOnTouchListener { _, _ -> cityTouched = true; false }
        sp.onItemSelectedListener = object : AdaptedListener() {
            override fun onItemSelected(pos: Int) {
                cityId = cities.getOrNull(pos)?.id ?: 0
                // districtId is reset first so that a district from the previous city is not kept
                // while the new list loads.
                districtId = 0; loadDistricts()
            }
        }
        autoSelectCity()
    }

    // 用 CityLocator 定位，命中列表即选中
    protected fun autoSelectCity() {
        if (cityTouched) return
        // The locate callback is moved back to the UI thread, and cityTouched and isFinishing are
        // checked again there, because the user may have picked a city or closed the page while
        // locating ran.
        CityLocator.locate(this) { city ->
            runOnUiThread {
                if (!city.isNullOrEmpty() && !cityTouched && !isFinishing) applyCity(city)
            }
        }
    }

    /** 把城市下拉选到包含/匹配 name 的城市；返回是否命中 */
    protected fun applyCity(name: String): Boolean {
        val sp = findViewById<Spinner>(R.id.spCity)
        // The first city in list order wins. For example, a located name "深圳市" matches the list
        // entry "深圳" because name contains it.name.
        val idx = cities.indexOfFirst {
            it.name == name || it.name.contains(name) || name.contains(it.name)
        }
        if (idx >= 0) {
            if (sp.selectedItemPosition != idx) sp.setSelection(idx)   // 触发 loadDistricts
            return true
        }
        return false
    }

    protected fun loadDistricts() {
        if (cityId <= 0) { districts.clear(); bindDistrictSpinner(); return }
        Thread {
            val res = ApiClient.post("api/location.php", mapOf("action" to "getDistricts", "city_id" to cityId.toString()))
            runOnUiThread {
                if (res.optInt("code") == 0) {
                    val arr = res.optJSONArray("data") ?: JSONArray()
                    districts.clear()
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { districts.add(District(it.optInt("id"), it.safeStr("name"))) }
                    }
                    bindDistrictSpinner()
                }
            }
        }.start()
    }

    protected fun bindDistrictSpinner() {
        val sp = findViewById<Spinner>(R.id.spDistrict)
        // The "请选择" placeholder at position 0 shifts indexes by one. Position 3 maps to
        // districts[2], and position 0 maps to districtId 0.
        val names = mutableListOf("请选择"); names.addAll(districts.map { it.name })
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        sp.onItemSelectedListener = object : AdaptedListener() {
            override fun onItemSelected(pos: Int) { districtId = if (pos in 1..districts.size) districts[pos - 1].id else 0 }
        }
    }

    protected fun bindPropertyTypeSpinner() {
        val sp = findViewById<Spinner>(R.id.spPropertyType)
        // The listener reads the filtered list, so spinner positions index the filtered types, not
        // propertyTypes.
        val filtered = propertyTypes.filter {
            // A type with empty deal_types is offered for both deals. Otherwise the comma-separated
            // list must contain the page's dealKey, "sale" or "rent".
            it.dealTypes.isEmpty() || it.dealTypes.split(",").map { s -> s.trim() }.contains(dealKey)
        }
        val names = mutableListOf("请选择"); names.addAll(filtered.map { it.name })
        sp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        sp.onItemSelectedListener = object : AdaptedListener() {
            override fun onItemSelected(pos: Int) {
                propertyTypeId = if (pos in 1..filtered.size) filtered[pos - 1].id else 0
            }
        }
    }

    /**
     * Empty or non-numeric input gives 0.0, which putIfPositive then leaves out of the request.
     */
    protected fun num(id: Int): Double =
        findViewById<EditText>(id).text.toString().toDoubleOrNull() ?: 0.0

    protected fun putIfPositive(params: MutableMap<String, String>, key: String, v: Double) {
        // A whole number is sent without decimals and any other value is sent with two decimals.
        // For example, 120.0 becomes "120" and 89.456 becomes "89.46".
        if (v > 0) params[key] = if (v == v.toLong().toDouble()) v.toLong().toString() else String.format("%.2f", v)
    }

    protected fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    // Spinner 选择回调：跳过 position<0
    protected abstract class AdaptedListener : AdapterView.OnItemSelectedListener {
        abstract fun onItemSelected(pos: Int)
        override fun onNothingSelected(parent: AdapterView<*>?) {}
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            if (position >= 0) onItemSelected(position)
        }
    }
}
