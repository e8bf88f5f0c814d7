/*
 * Handles the reply to updating the share code. Success toasts a confirmation and reloads the
 * overview. Failure toasts the server error or a default message.
 */
package com.lanrarex.child

import android.widget.Toast
import com.lanrarex.child.ApiClient.ApiResult

internal class QrCardUpdateCallback(
  private val controller: ChildMessagesTabController
) : (ApiResult) -> Unit {
  override fun invoke(res: ApiResult) {
    if (res.ok) {
      Toast.makeText(controller.activity, "分享码已更新！", Toast.LENGTH_SHORT).show()
      controller.loadOverview()
    } else {
      Toast.makeText(controller.activity, res.error ?: "更新失败", Toast.LENGTH_SHORT).show()
    }
  }
}
