/*
 * Sends form-encoded POST requests to a base URL read from the "server" preference on each call,
 * and parses each reply body as a JSON object. The cookie jar stores cookies as "name=value"
 * strings in the same preferences, so a session survives restarts and is replayed on every request
 * under the request's host. init must run before any call, because prefs is lateinit and the
 * cookie jar and user accessors all read it. Any exception becomes a code -1 reply.
 */
package com.elritor.app

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 服务端接口：表单 POST，回复为 {code, message, data}。
 * 登录用户、会话 Cookie 与服务器地址（设置项 "server"）存在 SharedPreferences 中，重启后仍在。
 */
object ApiClient {
    const val PREFS = "api"
    const val KEY_SERVER = "server"
    private const val DEFAULT_SERVER = "https://app.example/"

    private lateinit var prefs: SharedPreferences

    private val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Stored cookies are keyed by the text before the first '='. An incoming cookie whose
            // expiry has already passed removes that name, and any other cookie replaces the
            // stored value.
            val kept = prefs.getStringSet("cookies", emptySet())!!.associateBy { it.substringBefore('=') }.toMutableMap()
            cookies.forEach {
                if (it.expiresAt < System.currentTimeMillis()) kept.remove(it.name) else kept[it.name] = "${it.name}=${it.value}"
            }
            prefs.edit().putStringSet("cookies", kept.values.toSet()).apply()
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> =
            prefs.getStringSet("cookies", emptySet())!!.map {
                Cookie.Builder().domain(url.host).name(it.substringBefore('=')).value(it.substringAfter('=')).build()
            }
    }).build()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    val userId: Int get() = prefs.getInt("user_id", 0)
    val username: String get() = prefs.getString("username", "") ?: ""

    fun saveUser(id: Int, name: String) {
        prefs.edit().putInt("user_id", id).putString("username", name).apply()
    }

    fun clearUser() {
        prefs.edit().remove("user_id").remove("username").apply()
    }

    /** 阻塞调用，只在工作线程中使用；网络或解析失败时返回 code 非 0 的同形回复，不抛异常。 */
    fun post(path: String, params: Map<String, String>): JSONObject = try {
        val form = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
        val url = prefs.getString(KEY_SERVER, DEFAULT_SERVER)!!.trimEnd('/') + "/" + path
        client.newCall(Request.Builder().url(url).post(form).build()).execute().use { resp ->
            JSONObject(resp.body!!.string())
        }
    } catch (e: Exception) {
        JSONObject().put("code", -1).put("message", "网络错误，请稍后重试")
    }
}
