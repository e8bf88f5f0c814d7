/*
 * Handles the reply to disbanding a group. On success it plays the win sound, shows a toast and
 * calls onGroupLeft. On failure it plays the error sound and shows the server's message or a
 * fallback.
 */
package com.lanrarex.child

import android.widget.Toast

/** confirmDeleteGroup API 回调。 */
internal class DeleteGroupResultCallback(
    private val controller: ChildChatPaneController,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        if (res.ok) {
            controller.sound.playWin()
            Toast.makeText(controller.activity, "已解散并删除群聊", Toast.LENGTH_SHORT).show()
            controller.onGroupLeft()
        } else {
            controller.sound.playError()
            Toast.makeText(controller.activity, res.error ?: "解散群聊失败", Toast.LENGTH_SHORT).show()
        }
    }
}
