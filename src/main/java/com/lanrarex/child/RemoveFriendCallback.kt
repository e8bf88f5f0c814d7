/*
 * Handles the reply to removing a friend. Success marks state dirty and clears the selected peer
 * when both its type and id equal this friend's. It then toasts and calls loadOverview(false).
 * Failure only toasts the error.
 */
package com.lanrarex.child

import android.widget.Toast
import com.lanrarex.child.ApiClient.ApiResult

internal class RemoveFriendCallback(
  private val controller: ChildMessagesTabController,
  private val friend: FriendItem
) : (ApiResult) -> Unit {
  override fun invoke(r: ApiResult) {
    if (r.ok) {
      controller.onStateDirty()
      // 如果正在跟他聊天，清除选择
      if (controller.selectedPeerType == friend.peerType && controller.selectedPeerId == friend.peerId) {
        controller.selectedPeerType = ""
        controller.selectedPeerId = ""
      }
      Toast.makeText(controller.activity, "已移除好友", Toast.LENGTH_SHORT).show()
      controller.loadOverview(false)
    } else {
      Toast.makeText(controller.activity, r.error ?: "操作失败", Toast.LENGTH_SHORT).show()
    }
  }
}
