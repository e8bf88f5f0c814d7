/*
 * Turns a friend-lookup reply into either a short notice or a dialog for adding that child. On
 * failure it plays the error sound and stops. Otherwise it parses the returned candidate with
 * SocialParser and stops with a toast when the candidate is already a friend, in the same family,
 * or the user's own card. In every other case it builds a dialog with the candidate's avatar,
 * name, pet or level name, account and an editable greeting. Confirming posts the target id and
 * greeting to the friend-request endpoint, and AddFriendRequestCallback handles the reply. The
 * companion functions only forward to private implementations.
 */
package com.lanrarex.child

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.lanrarex.child.ApiClient.ApiResult
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONObject

internal class AddFriendLookupCallback(
  private val controller: ChildMessagesTabController
) : (ApiResult) -> Unit {
  override fun invoke(res: ApiResult) {
    // A reply that is ok but carries no JSON is treated the same as a failure.
    if (!res.ok || res.json == null) {
      controller.sound.playError()
      Toast.makeText(controller.activity, res.error ?: "未找到该小伙伴", Toast.LENGTH_SHORT).show()
      return
    }
    // A missing candidate object ends silently, with no sound or toast.
    val candidate = res.json.optJSONObject("candidate") ?: return
    val parsed = SocialParser.parseLookup(candidate)
    // Any other status, such as pending_incoming, falls through to the confirmation dialog.
    when (parsed.relationStatus) {
      "friend" -> {
        Toast.makeText(controller.activity, "你们已经是「朋友」分组的好友啦！", Toast.LENGTH_SHORT).show()
        return
      }
      "family" -> {
        Toast.makeText(controller.activity, "${parsed.name}和你在同一家庭，已在「家庭」分组中直接聊天！", Toast.LENGTH_LONG).show()
        return
      }
      "self" -> {
        Toast.makeText(controller.activity, "这是你自己的名片哦~", Toast.LENGTH_SHORT).show()
        return
      }
    }
    showAddFriendConfirm(controller, parsed)
  }

  companion object {
    fun showAddFriendConfirm(controller: ChildMessagesTabController, candidate: FriendLookupCandidate) {
      showAddFriendConfirmImpl(controller, candidate)
    }
    @JvmStatic
    fun confirmAddFriendRequest(candidate: FriendLookupCandidate, etGreet: EditText, controller: ChildMessagesTabController, dialog: DialogInterface, which: Int) {
      confirmAddFriendRequestImpl(candidate, etGreet, controller, dialog, which)
    }

    @JvmStatic
    fun showAvatarPreview(controller: ChildMessagesTabController, candidate: FriendLookupCandidate, v: View) {
      showAvatarPreviewImpl(controller, candidate, v)
    }

}
}

    private fun showAddFriendConfirmImpl(controller: ChildMessagesTabController, candidate: FriendLookupCandidate) {
      val activity = controller.activity
      val root = LinearLayout(activity).apply { 
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(controller.dp(20), controller.dp(12), controller.dp(20), controller.dp(6)) 
      }
      // 头像大图
      val ivAv = SpeciesThumbView(activity).apply {
        loadAvatar(controller.api, candidate.avatarIdx, candidate.avatarUrl)
        layoutParams = LinearLayout.LayoutParams(controller.dp(64), controller.dp(64))
        setOnClickListener(MultiClickListener(controller, 2, candidate))
      }
      // 人物名称与等级
      val tvInfo = TextView(activity).apply {
        // A petLevel outside GrowthMeta.LEVELS, for example negative or past the end, gives null
        // from getOrNull and shows the default level name.
        val levelName = GrowthMeta.LEVELS.getOrNull(candidate.petLevel)?.name ?: "成长蛋"
        text = "${candidate.name}  ·  ${candidate.petName.takeUnless { it.isBlank() } ?: levelName}"
        textSize = 16.5f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#233128"))
        setPadding(0, controller.dp(8), 0, controller.dp(4))
      }
      // 账号
      val tvAccount = TextView(activity).apply {
        text = "账号：${candidate.username.ifBlank { "-" }}"
        textSize = 12.5f; setTextColor(Color.parseColor("#7D7263"))
        setPadding(0, 0, 0, controller.dp(10))
      }
      val etGreet = EditText(activity).apply {
        hint = "附一句打招呼的话（可选）"
        // The greeting is prefilled with the user's own name, which is empty when no overview has
        // loaded yet.
        setText("你好，我是${controller.overview?.self?.name.orEmpty()}，我们做朋友吧！")
        layoutParams = LinearLayout.LayoutParams(-1, -2)
      }
      root.addView(ivAv); root.addView(tvInfo); root.addView(tvAccount); root.addView(etGreet)
      // When the other child has already applied, the button promises direct acceptance, but the
      // same request is posted either way.
      val btnText = if (candidate.relationStatus == "pending_incoming") "✓ 对方已申请，直接同意并加好友" else "发送好友申请"
      val builder = MaterialAlertDialogBuilder(activity)
      builder.setTitle("确认添加小伙伴")
      builder.setView(root)
      builder.setPositiveButton(btnText, ChatDialogClickListener(candidate, etGreet, controller, 1))
      builder.setNegativeButton("取消", null)
      builder.show()
    }

    private fun confirmAddFriendRequestImpl(candidate: FriendLookupCandidate, etGreet: EditText, controller: ChildMessagesTabController, dialog: DialogInterface, which: Int) {
      // The message is trimmed, so a greeting of only spaces is sent as an empty string.
      val body = JSONObject().put("target", candidate.childId).put("message", etGreet.text.toString().trim())
      controller.api.request("POST", "/api/child/friends/request", body) { r -> AddFriendRequestCallback(controller).invoke(r) }
    }

    private fun showAvatarPreviewImpl(controller: ChildMessagesTabController, candidate: FriendLookupCandidate, v: View) {
      controller.activity.showAvatarPreviewDialog(controller.api, "${candidate.name} 的头像", candidate.avatarIdx, candidate.avatarUrl)
    }
