/*
 * Applies a fetched page of messages to the chat pane of the peer that requested it. A 404 for a
 * group means the group is gone. The controller's renderedIds set deduplicates messages and
 * decides whether the first full load clears the container. lastMessageTs tracks the newest
 * createdAt seen, and new bubbles trigger a deferred scroll and onMessagesChanged.
 */
package com.lanrarex.child

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import org.json.JSONArray

/** fetchMessages API 回调。 */
internal class FetchMessagesCallback(
    private val reqPeerType: String,
    private val controller: ChildChatPaneController,
    private val reqPeerId: String,
    private val incremental: Boolean,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        // peer 已切换则丢弃
        if (reqPeerType != controller.peerType || reqPeerId != controller.peerId) return
        if (!res.ok) {
            // 群聊被群主解散 → 清空 peerId 并通知退出
            if (res.status == 404 && reqPeerType == "group") {
                // Clearing peerId makes any later reply for this group fail the peer check above.
                controller.peerId = ""
                Toast.makeText(controller.activity, res.error ?: "该群聊已被群主解散", Toast.LENGTH_SHORT).show()
                controller.onGroupLeft()
            }
            return
        }
        // An ok reply without a JSON body changes nothing.
        val json = res.json ?: return
        val arr = json.optJSONArray("messages") ?: JSONArray()
        val items = SocialParser.parseMessages(arr)
        // Incremental polls, and loads where bubbles are already rendered, keep the existing views
        // and only append.
        if (!incremental && controller.renderedIds.isEmpty()) {
            // 首次全量渲染：清掉旧内容
            controller.binding.chatMessagesContainer.removeAllViews()
            if (items.isEmpty()) {
                controller.binding.chatMessagesContainer.addView(TextView(controller.activity).apply {
                    tag = "empty_hint"
                    text = "还没有聊天记录，给「${controller.peerName}」发第一条消息吧~"
                    gravity = Gravity.CENTER
                    textSize = 13.5f
                    setTextColor(Color.parseColor("#8A7E6E"))
                    setPadding(controller.dp(16), controller.dp(48), controller.dp(16), controller.dp(48))
                })
            }
        }
        var appended = false
        for (m in items) {
            // add returns false for an id already shown, so a fetch of ids 5, 6, 7 after 5, 6
            // appends only 7.
            if (controller.renderedIds.add(m.id)) {
                if (m.createdAt > controller.lastMessageTs) controller.lastMessageTs = m.createdAt
                // 移除 empty hint（首条就位时）
                if (controller.binding.chatMessagesContainer.findViewWithTag<View>("empty_hint") != null) {
                    controller.binding.chatMessagesContainer.removeAllViews()
                }
                controller.appendMessageBubble(m)
                appended = true
            }
        }
        if (appended) {
            // 滚到底部
            controller.binding.chatScroll.post(DeferredRunnable(0, controller))
            controller.onMessagesChanged()
        }
    }

    companion object {
        @JvmStatic
        fun scrollToBottom(controller: ChildChatPaneController) {
            controller.binding.chatScroll.fullScroll(View.FOCUS_DOWN)
        }
    }
}
