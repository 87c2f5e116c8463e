/*
 * Opens MainActivity directly when ApiClient already holds a positive user id. Otherwise it shows
 * a login form and a guest button, which starts MainActivity with guest=true. A login request goes
 * to api/user.php on a worker thread, and its JSON reply is handled back on the UI thread. Code 0
 * saves the user through ApiClient and moves to the main screen, while any other code shows the
 * server's message.
 */
package com.elritor.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** 登录页 */
class LoginActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning right after goToMain skips inflating a layout for an activity that is already
        // finishing.
        if (ApiClient.userId > 0) { goToMain(); return }
        setContentView(R.layout.activity_login)

        // 游客入口：跳过登录直接浏览
        findViewById<Button>(R.id.btnGuest).setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).putExtra("guest", true))
            finish()
        }

        val etUser = findViewById<EditText>(R.id.etUsername)
        val etPass = findViewById<EditText>(R.id.etPassword)
        val cbRemember = findViewById<CheckBox>(R.id.cbRemember)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        // “记住我”默认勾选
        cbRemember.isChecked = true

        btnLogin.setOnClickListener {
            // The username is trimmed but the password is sent exactly as typed.
            val username = etUser.text.toString().trim()
            val password = etPass.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The button stays disabled while the request runs, which blocks duplicate
            // submissions. It is re-enabled on the UI thread whatever the result.
            btnLogin.isEnabled = false
            // The blocking post runs off the main thread; only the UI updates are posted back with
            // runOnUiThread.
            Thread {
                val res = ApiClient.post("api/user.php", mapOf(
                    "action" to "login",
                    "username" to username,
                    "password" to password,
                    "remember" to if (cbRemember.isChecked) "1" else ""
                ))
                runOnUiThread {
                    btnLogin.isEnabled = true
                    if (res.optInt("code") == 0) {
                        val data = res.optJSONObject("data")
                        // If "data" is absent, the user is saved with id 0 and the username that
                        // was typed.
                        ApiClient.saveUser(data?.optInt("user_id") ?: 0, data?.optString("username") ?: username)
                        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                        goToMain()
                    } else {
                        // The server's "message" is shown when present; otherwise the default
                        // login-failure text is used.
                        Toast.makeText(this, res.optString("message", "登录失败"), Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
