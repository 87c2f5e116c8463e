/*
 * Shows the signed-in user's profile and saves edits through the user API. onResume reloads
 * whenever the fragment is shown, and a successful save reloads again, so the fields show what the
 * server stored. The fields map drives both directions: load copies each key into its EditText,
 * and save sends each trimmed EditText back under the same key. Replies are applied on the
 * activity's UI thread and dropped once the fragment is detached or has no view.
 */
package com.elritor.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/** 资料：账号信息（角色、认证、手机）与可编辑的昵称、联系方式、简介。 */
class ProfileFragment : Fragment() {

    /** 可编辑字段：输入框 → 接口字段名 */
    private val fields = mapOf(
        R.id.etNickname to "nickname", R.id.etEmail to "email", R.id.etWechat to "wechat",
        R.id.etQq to "qq", R.id.etIntro to "intro", R.id.etServiceArea to "service_area"
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val btnSave = view.findViewById<Button>(R.id.btnSave)
        btnSave.setOnClickListener { save(btnSave) }
    }

    override fun onResume() { super.onResume(); load() }

    private fun load() {
        Thread {
            val res = ApiClient.post("api/user.php", mapOf("action" to "profile"))
            activity?.runOnUiThread {
                // The worker can finish after the fragment has left its activity, and
                // requireContext would throw then.
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") != 0) {
                    Toast.makeText(requireContext(), res.optString("message", "加载失败"), Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val u = res.optJSONObject("data") ?: return@runOnUiThread
                val v = view ?: return@runOnUiThread
                val username = safeStr(u, "username")
                // The avatar uses the nickname, or the username when the nickname is empty.
                Ui.setAvatar(v.findViewById(R.id.tvAvatar), safeStr(u, "nickname").ifEmpty { username }, u.optInt("user_id"))
                v.findViewById<TextView>(R.id.tvUsername).text = username
                val role = u.optInt("role", 1)
                Ui.setBadge(v.findViewById(R.id.tvRole), Ui.roleName(role), Ui.roleColor(role))
                val verified = u.optInt("verified") == 1
                Ui.setBadge(v.findViewById(R.id.tvVerify), if (verified) "已认证" else "未认证",
                    ContextCompat.getColor(requireContext(), if (verified) R.color.badgeInfo else R.color.badgeDanger))
                v.findViewById<TextView>(R.id.tvPhone).text = safeStr(u, "phone").ifEmpty { "-" }
                fields.forEach { (id, key) -> v.findViewById<EditText>(id).setText(safeStr(u, key)) }
            }
        }.start()
    }

    private fun save(btnSave: Button) {
        val v = view ?: return
        val params = mutableMapOf("action" to "updateProfile")
        fields.forEach { (id, key) -> params[key] = v.findViewById<EditText>(id).text.toString().trim() }
        // Only the nickname is required. The other fields may be sent as empty strings.
        if (params["nickname"].isNullOrEmpty()) {
            Toast.makeText(requireContext(), "请输入昵称", Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled during the request so a second tap cannot send the form twice.
        btnSave.isEnabled = false
        Thread {
            val res = ApiClient.post("api/user.php", params)
            activity?.runOnUiThread {
                // Re-enabled before the isAdded check, so the button is restored whichever way the
                // reply is handled.
                btnSave.isEnabled = true
                if (!isAdded) return@runOnUiThread
                if (res.optInt("code") == 0) {
                    Toast.makeText(requireContext(), "保存成功", Toast.LENGTH_SHORT).show()
                    load()
                } else Toast.makeText(requireContext(), res.optString("message", "保存失败"), Toast.LENGTH_SHORT).show()
            }
        }.start()
    }
}
