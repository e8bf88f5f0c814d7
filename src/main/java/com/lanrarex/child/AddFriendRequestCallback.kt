/*
 * Handles a friend-request reply. Success marks state dirty, plays the win sound, toasts the
 * server's message (or a default when absent) and reloads the overview. Failure plays the error
 * sound and toasts the error.
 */
package com.lanrarex.child

import android.widget.Toast
import com.lanrarex.child.ApiClient.ApiResult

internal class AddFriendRequestCallback(
  private val controller: ChildMessagesTabController
) : (ApiResult) -> Unit {
  override fun invoke(r: ApiResult) {
    if (r.ok) {
      controller.onStateDirty()
      controller.sound.playWin()
      Toast.makeText(controller.activity, r.json?.optString("message", "已发送") ?: "已发送", Toast.LENGTH_LONG).show()
      controller.loadOverview()
    } else {
      controller.sound.playError()
      Toast.makeText(controller.activity, r.error ?: "发送失败", Toast.LENGTH_SHORT).show()
    }
  }
}
