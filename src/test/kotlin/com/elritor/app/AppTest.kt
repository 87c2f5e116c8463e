package com.elritor.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.net.Socket

/** Base of the app's tests: a fresh stand-in server (stubs/server.py) on 127.0.0.1 for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    private lateinit var server: Process

    @Before
    fun startServer() {
        server = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val base = server.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiClient.PREFS, 0).edit()
            .putString(ApiClient.KEY_SERVER, base).commit()
    }

    @After
    fun stopServer() { server.destroy() }

    /** Runs the main looper while the app's worker threads answer, until [cond] holds. */
    fun waitUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper for 300 ms, or until [cond] holds: a wait for what must not happen. */
    fun settle(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 300
        waitUntil { cond() || System.currentTimeMillis() > end }
    }

    /** The first request sent to the url that [act] is given, held open until [answer]: a reply as late as a test likes. */
    class Held(act: (url: String) -> Unit) {
        private val socket: Socket = ServerSocket(0).use { it.soTimeout = 10_000; act("http://127.0.0.1:${it.localPort}/"); it.accept() }
        /** The request's form body. */
        val request: String

        init {
            socket.soTimeout = 10_000
            val input = socket.getInputStream()
            var head = ""
            while (!head.endsWith("\r\n\r\n")) head += input.read().toChar()
            request = String(input.readNBytes(Regex("content-length: (\\d+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1)?.toInt() ?: 0))
        }

        /** Answers with [body] and waits until the app has read it and closed the connection. */
        fun answer(body: ByteArray) = socket.use {
            it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
            it.getInputStream().read()
        }
    }

    /** The app's server call that [act] starts, held (see [Held]); later calls go to the stand-in again. */
    fun holdCall(act: () -> Unit): Held {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(ApiClient.PREFS, 0)
        val base = prefs.getString(ApiClient.KEY_SERVER, "")
        return Held { prefs.edit().putString(ApiClient.KEY_SERVER, it).commit(); act() }
            .also { prefs.edit().putString(ApiClient.KEY_SERVER, base).commit() }
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Signs in as LoginActivity does: the login call, then ApiClient.saveUser. */
    fun signIn(name: String) {
        val d = call("api/user.php", "action" to "login", "username" to name, "password" to "123456", "remember" to "1")
            .getJSONObject("data")
        ApiClient.saveUser(d.getInt("user_id"), d.getString("username"))
    }

    /** A server call in the signed-in user's session, to check what the screens left there. */
    fun call(path: String, vararg params: Pair<String, String>): JSONObject = ApiClient.post(path, mapOf(*params))

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()
}
