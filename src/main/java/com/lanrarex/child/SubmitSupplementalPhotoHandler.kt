/*
 * Handles the reply to a supplemental photo upload. A success applies the returned state, or
 * reloads it when the state is absent. It then always plays the win sound, shows a fixed toast and
 * schedules reloads at 4.5 s and 9.5 s, which are skipped once MainActivity is finishing or
 * destroyed. A failure plays the error sound and toasts the server message or a default.
 */
package com.lanrarex.child

import android.widget.Toast

internal class SubmitSupplementalPhotoHandler(
    private val activity: MainActivity,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        if (res.ok && res.json != null) {
            val stateJson = res.json.optJSONObject("state")
            if (stateJson != null) {
                val state = GrowthMeta.parseChildState(stateJson)
                activity.state = state
                activity.renderAll(state)
            } else {
                activity.loadChildState()
            }
            activity.sound.playWin()
            Toast.makeText(
                activity,
                "📷 晒照成功！每一次努力与汗水都值得记录~",
                Toast.LENGTH_SHORT,
            ).show()
            activity.uiHandler.postDelayed(this::reloadChildStateIfAlive, 4500)
            activity.uiHandler.postDelayed(this::reloadChildStateIfAliveAgain, 9500)
        } else {
            activity.sound.playError()
            Toast.makeText(activity, res.error ?: "上传照片失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun reloadChildStateIfAlive() {
        if (!activity.isFinishing && !activity.isDestroyed) activity.loadChildState()
    }

    private fun reloadChildStateIfAliveAgain() {
        if (!activity.isFinishing && !activity.isDestroyed) activity.loadChildState()
    }
}
