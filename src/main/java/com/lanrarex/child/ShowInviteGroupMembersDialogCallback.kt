/*
 * Turns the friend-list API result into a checkbox dialog of friends not yet in group grp, then
 * posts the checked ones to that group's members endpoint. Friends and members are matched by
 * type-and-id keys, and each checkbox is paired with its friend so the confirm handler can build
 * the JSON members array. A failed result or no remaining candidates ends in a toast instead of a
 * dialog, and the POST reply goes to InviteResultCallback.
 */
package com.lanrarex.child

import android.content.DialogInterface
import android.graphics.Color
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Handles the friend list response: offers every friend not yet in the group
 * as a checkbox and posts the picked ones as new group members.
 */
internal class ShowInviteGroupMembersDialogCallback(
    private val controller: ChildChatPaneController,
    private val grp: ChatGroupItem,
) : Function1<ApiClient.ApiResult, Unit> {
    override fun invoke(res: ApiClient.ApiResult) {
        if (!res.ok || res.json == null) {
            Toast.makeText(controller.activity, res.error ?: "读取好友列表失败", Toast.LENGTH_SHORT).show()
            return
        }
        val overview = SocialParser.parseOverview(res.json)
        // Both type and id must agree for a match, so memberType A with memberId 5 gives key "A:5"
        // and does not match a friend of another type with id 5.
        val currentKeys = grp.members.map { "${it.memberType}:${it.memberId}" }.toSet()
        val invitable = overview.friends.filter { "${it.peerType}:${it.peerId}" !in currentKeys }
        if (invitable.isEmpty()) {
            Toast.makeText(controller.activity, "所有好友和家人都已在群里啦~", Toast.LENGTH_SHORT).show()
            return
        }
        val layout = LinearLayout(controller.activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(controller.dp(18), controller.dp(12), controller.dp(18), controller.dp(6))
        }
        val checks = invitable.map { f ->
            CheckBox(controller.activity).apply {
                // A blank roleLabel falls back to the friend's groupName in the label.
                text = "${f.name}（${f.roleLabel.ifBlank { f.groupName }}）"
                textSize = 14f
                setTextColor(Color.parseColor("#233128"))
            }.also { layout.addView(it) }
        }.mapIndexedTo(ArrayList()) { index, cb -> Pair(invitable[index], cb) }
        val scroll = ScrollView(controller.activity).apply {
            // Width -1 is MATCH_PARENT, and the fixed 220dp height makes a long list scroll inside
            // the dialog.
            layoutParams = LinearLayout.LayoutParams(-1, controller.dp(220))
            addView(layout)
        }
        MaterialAlertDialogBuilder(controller.activity)
            .setTitle("邀请好友加入「${grp.name}」")
            .setView(scroll)
            .setPositiveButton("确定邀请", ChatDialogClickListener(checks, controller, grp, 0))
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        @JvmStatic
        fun onInviteMembersConfirmed(
            checks: ArrayList<Pair<FriendItem, CheckBox>>,
            controller: ChildChatPaneController,
            grp: ChatGroupItem,
            dialog: DialogInterface?,
            which: Int,
        ) {
            val members = JSONArray()
            checks.forEach { (friend, box) ->
                if (box.isChecked) {
                    members.put(JSONObject().put("memberType", friend.peerType).put("memberId", friend.peerId))
                }
            }
            // If nothing is checked, the dialog just closes and no request is sent.
            if (members.length() == 0) return
            val body = JSONObject().put("members", members)
            controller.api.request("POST", "/api/child/groups/${grp.id}/members", body) {
                InviteResultCallback(controller).invoke(it)
            }
        }
    }
}
