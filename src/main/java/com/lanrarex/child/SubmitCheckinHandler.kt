/*
 * Handles the server reply to a check-in submission. On success it parses the returned child
 * state, stores it on MainActivity and re-renders. It then picks one feedback path by comparing
 * the active pet's level with prevLv, which was captured before the submit. A level rise gets a
 * celebration dialog; otherwise a jump-rope count, then heal and photo details, shape a toast.
 * Photo submissions also schedule two later state reloads, unlocked challenges are shown last, and
 * a failure plays an error sound and toasts the server message.
 */
package com.lanrarex.child

import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * 提交打卡的回调。带照片时延迟两次重新拉取状态，且只在 Activity 仍然存活时才拉取。
 */
internal class SubmitCheckinHandler(
    private val activity: MainActivity,
    private val prevLv: Int,
    private val actualCount: Int?,
    private val photoData: String?,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        if (res.ok && res.json != null) {
            val stateJson = res.json.optJSONObject("state")
            if (stateJson != null) {
                val state = GrowthMeta.parseChildState(stateJson)
                activity.state = state
                activity.renderAll(state)
                // The first value of the pair is the level index; because it is compared against
                // prevLv, any rise, even by several levels, takes the level-up path.
                val lvAfter = activity.activePetLevelAndXp(state).first
                val pname = GrowthMeta.resolvePetDisplayName(
                    state.child,
                    state.catalog,
                    GrowthMeta.findActivePet(state.pets, state.child.activePetId),
                )
                if (lvAfter > prevLv) {
                    activity.sound.playWin()
                    activity.binding.petStageView.triggerCelebration()
                    // LEVELS is indexed by the zero-based level, while the title shows it
                    // one-based, so lvAfter 2 reads "Lv.3".
                    val levelName = GrowthMeta.LEVELS[lvAfter].name
                    activity.sound.speak("太棒了，${pname}进化成${levelName}啦")
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("🎉 ${pname}进化啦！Lv.${lvAfter + 1} $levelName")
                        .setMessage(GrowthMeta.LEVELS[lvAfter].talk)
                        .setPositiveButton("太棒啦！", null)
                        .show()
                } else {
                    // 跳绳提示优先级高于拍照提示
                    if (actualCount != null) {
                        activity.sound.playWin()
                        activity.binding.petStageView.triggerCelebration()
                        Toast.makeText(
                            activity,
                            "🪢 跳绳 $actualCount 个达标！${pname}元气满满！",
                            Toast.LENGTH_LONG,
                        ).show()
                    } else {
                        val photoTip =
                            if (!photoData.isNullOrEmpty()) "（📷 精彩瞬间已记录，小伙伴正在为你点赞）" else ""
                        val healUsed = res.json.optInt("healUsed", 0)
                        // grownXp falls back to pts when its key is absent. With healUsed 5 and
                        // grownXp 0 the heal-only text is shown; with healUsed 5 and grownXp 3 the
                        // "remaining +3" text; with healUsed 0 the plain pts text.
                        val grownXp = res.json.optInt("grownXp", res.json.optInt("pts", 0))
                        val text = when {
                            healUsed > 0 && grownXp == 0 ->
                                "💚 已用 $healUsed 点成长值帮「${pname}」恢复健康$photoTip"
                            healUsed > 0 && grownXp > 0 ->
                                "💚 「${pname}」已恢复健康！剩余 +$grownXp 用于成长$photoTip"
                            else ->
                                "打卡成功！成长值 +${res.json.optInt("pts", 0)}$photoTip"
                        }
                        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
                    }
                }
                // This runs after either feedback path, and the two callbacks fire on uiHandler
                // 4.5 s and 9.5 s after this point.
                if (!photoData.isNullOrEmpty()) {
                    activity.uiHandler.postDelayed(this::reloadChildStateIfAlive, 4500)
                    activity.uiHandler.postDelayed(this::reloadChildStateIfAliveAgain, 9500)
                }
                val unlocked = ChallengeMeta.INSTANCE.parseUnlockedList(res.json.optJSONArray("unlocked_challenges"))
                if (unlocked.isNotEmpty()) {
                    activity.showUnlockedChallengesDialog(unlocked)
                }
            } else {
                // With no state in a successful reply, only a full reload happens: no sound,
                // toast, delayed reload or unlock dialog.
                activity.loadChildState()
            }
        } else {
            activity.sound.playError()
            Toast.makeText(activity, res.error ?: "打卡失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun reloadChildStateIfAlive() {
        if (!activity.isFinishing && !activity.isDestroyed) activity.loadChildState()
    }

    private fun reloadChildStateIfAliveAgain() {
        if (!activity.isFinishing && !activity.isDestroyed) activity.loadChildState()
    }
}
