/*
 * Runs after a voice file is fetched. If the file exists, it is played through MediaPlayer, and
 * the player, button and idle label are recorded on the controller as the active playback. Any
 * failure restores the idle label and shows a toast.
 */
package com.lanrarex.child

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.widget.Button
import android.widget.Toast

import java.io.File

/** playVoiceMessage 回调。 */
internal class PlayVoiceCallback(
    private val dest: File,
    private val btn: Button,
    private val idleLabel: String,
    private val controller: ChildChatPaneController,
    private val msg: ChatMessageItem,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (!ok || !dest.exists()) {
            btn.text = idleLabel
            Toast.makeText(controller.activity, "语音加载失败", Toast.LENGTH_SHORT).show()
            return
        }
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(dest.absolutePath)
            // The completion handler switches to the UI thread before touching the button.
            mp.setOnCompletionListener { _ ->
                controller.activity.runOnUiThread(DispatchRunnable(controller, 0, btn))
            }
            // prepare is synchronous, so a bad file throws here, before any controller state is
            // set.
            mp.prepare()
            mp.start()
            controller.activePlayer = mp
            controller.activeVoiceButton = btn
            controller.activeVoiceLabel = idleLabel
            val dur = msg.durationSec
            // Durations under one second display as 1, so 0 shows "1″".
            btn.text = "⏹ 正在播放 ${if (dur >= 1) dur else 1}″"
        } catch (e: Exception) {
            runCatching { mp.release() }
            btn.text = idleLabel
            Toast.makeText(controller.activity, "语音播放失败", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        @JvmStatic
        fun onPlaybackCompleted(controller: ChildChatPaneController, button: Button) {
            // The clip stops only if this button is still active, so an old clip cannot stop a
            // newer one.
            if (controller.activeVoiceButton == button) controller.stopVoicePlayback()
        }
    }
}
