/*
 * Turns a fetched group detail into two effects: it refreshes the chat header with the group name
 * and member count, and it builds a dialog listing members with avatar, role and online state.
 * Family default groups get no disband, invite or leave actions. Other groups always get invite
 * and leave buttons, and get a disband button too when canDelete is set. The companion handlers
 * route those clicks back to the controller's confirm and dialog methods.
 */
package com.lanrarex.child

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref

/** showGroupInfoDialog 的 fetch 回调：构造群聊详情 dialog（含成员列表、解散/退出按钮）。 */
internal class GroupInfoCallback(
    private val controller: ChildChatPaneController,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        val json = res.json
        // A missing body is treated like a failure, with a default message when the server gives
        // no error.
        if (!res.ok || json == null) {
            Toast.makeText(controller.activity, res.error ?: "读取群聊详情失败", Toast.LENGTH_SHORT).show()
            return
        }
        // Without a group object, neither the header nor a dialog is updated.
        val g = json.optJSONObject("group") ?: return
        val group = SocialParser.parseGroupItem(g)
        // 更新顶部头
        controller.binding.tvChatPeerName.text = group.name
        // For example, a normal group with 4 members reads "群聊 · 4位成员 · 文字 / 语音 / 图片".
        controller.binding.tvChatPeerMeta.text = "${if (group.isFamilyDefault) "家庭群" else "群聊"} · ${group.memberCount}位成员 · 文字 / 语音 / 图片"
        // 详情 dialog
        val cont = LinearLayout(controller.activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(controller.dp(18), controller.dp(12), controller.dp(18), controller.dp(6))
        }
        cont.addView(TextView(controller.activity).apply {
            text = if (group.isFamilyDefault) "👨‍👩‍👧‍👦 默认家庭群（群名与家庭名保持同步，家庭成员自动入群）"
                   else "👥 好友群聊（共 ${group.memberCount} 位成员）"
            textSize = 12.5f
            setTextColor(Color.parseColor("#6B6052"))
            setPadding(0, 0, 0, controller.dp(10))
        })
        val memList = LinearLayout(controller.activity).apply { orientation = LinearLayout.VERTICAL }
        for (m in group.members) {
            val row = LinearLayout(controller.activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, controller.dp(6), 0, controller.dp(6))
            }
            row.addView(SpeciesThumbView(controller.activity).apply {
                loadAvatar(controller.api, m.avatarIdx, m.avatarUrl)
                layoutParams = LinearLayout.LayoutParams(controller.dp(34), controller.dp(34)).apply { marginEnd = controller.dp(10) }
                // Tapping a member's avatar opens a larger preview titled with that member's name.
                setOnClickListener(MultiClickListener(controller, 1, m))
            })
            row.addView(TextView(controller.activity).apply {
                // The owner suffix is hidden in family default groups, so there only roleLabel
                // shows the role.
                val roleTag = if (m.role == "owner" && !group.isFamilyDefault) " · 群主" else ""
                val onlineTag = if (m.isOnline) "🟢 在线" else "⚪ 离线"
                text = "${m.name}（${m.roleLabel}$roleTag） · $onlineTag"
                textSize = 13.5f
                setTextColor(Color.parseColor("#233128"))
            })
            memList.addView(row)
        }
        cont.addView(ScrollView(controller.activity).apply {
            // The fixed 220dp height keeps a long member list scrollable inside the dialog instead
            // of growing it.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controller.dp(220))
            addView(memList)
        })
        // 解散群聊按钮（仅非默认群且我能删）
        val infoDialog = Ref.ObjectRef<AlertDialog?>()
        if (!group.isFamilyDefault && group.canDelete) {
            cont.addView(Button(controller.activity).apply {
                text = "🗑️ 解散并删除此群"
                textSize = 13.5f
                setTextColor(Color.WHITE)
                isAllCaps = false
                background = GradientDrawable().apply { setColor(Color.parseColor("#D64545")); cornerRadius = controller.dp(10).toFloat() }
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, controller.dp(42)).apply { topMargin = controller.dp(10) }
                setOnClickListener(PaneClickListener(infoDialog, controller, group, 0))
            })
        }
        val b = MaterialAlertDialogBuilder(controller.activity)
        b.setTitle("群聊详情 · ${group.name}")
        b.setView(cont)
        // A null listener makes Close simply dismiss the dialog.
        b.setPositiveButton("关闭", null)
        if (!group.isFamilyDefault) {
            val inviteListener = GroupDialogClickListener(controller, group, 0)
            b.setNeutralButton("➕ 邀请好友", inviteListener)
            // Like Close, these buttons dismiss the details dialog when tapped before their
            // follow-up action runs.
            b.setNegativeButton("退出群聊", GroupDialogClickListener(controller, group, 1))
        }
        val dlg = b.create()
        infoDialog.element = dlg
        dlg.show()
    }

    companion object {
        @JvmStatic
        fun onMemberAvatarClicked(controller: ChildChatPaneController, member: ChatGroupMemberItem, v: View) {
            controller.activity.showAvatarPreviewDialog(controller.api, "${member.name} 的头像", member.avatarIdx, member.avatarUrl)
        }

        @JvmStatic
        fun onDeleteGroupClicked(infoDialog: Ref.ObjectRef<AlertDialog?>, controller: ChildChatPaneController, group: ChatGroupItem, v: View) {
            // The details are dismissed first so the delete confirmation does not stack over them.
            infoDialog.element?.dismiss()
            controller.confirmDeleteGroup(group)
        }

        @JvmStatic
        fun onInviteFriendClicked(controller: ChildChatPaneController, group: ChatGroupItem, dialog: DialogInterface, which: Int) {
            controller.showInviteGroupMembersDialog(group)
        }

        @JvmStatic
        fun onLeaveGroupClicked(controller: ChildChatPaneController, group: ChatGroupItem, dialog: DialogInterface, which: Int) {
            controller.confirmLeaveGroup(group)
        }
    }
}
