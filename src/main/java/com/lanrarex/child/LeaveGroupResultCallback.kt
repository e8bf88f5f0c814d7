/*
 * Handles the reply to leaving a group by showing a toast with the outcome, without sounds. Only
 * success calls onGroupLeft, and a failure shows the server error or a fallback text.
 */
package com.lanrarex.child

import android.widget.Toast

/** confirmLeaveGroup API 回调。 */
internal class LeaveGroupResultCallback(
    private val controller: ChildChatPaneController,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        if (res.ok) {
            Toast.makeText(controller.activity, "已退出群聊", Toast.LENGTH_SHORT).show()
            controller.onGroupLeft()
        } else {
            Toast.makeText(controller.activity, res.error ?: "退出失败", Toast.LENGTH_SHORT).show()
        }
    }
}
