/*
 * Handles a create-group reply. Success plays the win sound, marks state dirty, reloads the
 * overview and, when the reply holds a group object, opens that group's chat. Failure or a missing
 * body plays the error sound and toasts.
 */
package com.lanrarex.child

import android.widget.Toast
import com.lanrarex.child.ApiClient.ApiResult

internal class CreateGroupCallback(
  private val controller: ChildMessagesTabController
) : (ApiResult) -> Unit {
  override fun invoke(res: ApiResult) {
    if (res.ok && res.json != null) {
      controller.sound.playWin()
      controller.onStateDirty()
      val g = res.json.optJSONObject("group"); controller.loadOverview(); if (g != null) controller.openGroupChat(SocialParser.parseGroupItem(g))
    } else {
      controller.sound.playError(); Toast.makeText(controller.activity, res.error ?: "创建群聊失败", Toast.LENGTH_SHORT).show()
    }
  }
}
