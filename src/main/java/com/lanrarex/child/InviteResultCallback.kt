/*
 * Handles the reply to inviting friends into a group. On success it plays the win sound, shows a
 * toast and reopens the group details, which fetch again and show the updated members. On failure
 * it plays the error sound.
 */
package com.lanrarex.child

import android.widget.Toast

/** showInviteGroupMembersDialog 内 invite API 回调。 */
internal class InviteResultCallback(
    private val controller: ChildChatPaneController,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(invRes: ApiClient.ApiResult) {
        if (invRes.ok) {
            controller.sound.playWin()
            Toast.makeText(controller.activity, "已邀请好友加入群聊！", Toast.LENGTH_SHORT).show()
            controller.showGroupInfoDialog()
        } else {
            controller.sound.playError()
            Toast.makeText(controller.activity, invRes.error ?: "邀请失败", Toast.LENGTH_SHORT).show()
        }
    }
}
