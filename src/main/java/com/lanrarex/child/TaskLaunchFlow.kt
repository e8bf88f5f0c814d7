/*
 * Decides what starting a task does, testing branches in order: rope challenge, adventure check-in
 * or launch, timed focus screen, photo confirmation, or a plain confirmation dialog. Each branch
 * delegates to MainActivity, so the result type is Any.
 */
package com.lanrarex.child

import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class TaskLaunchFlow(
    private val isRope: Boolean,
    private val activity: MainActivity,
    private val task: TaskItem,
    private val isAdv: Boolean,
    private val advReady: Boolean,
    private val qualWins: Int,
    private val state: ChildState,
) : () -> Any {
    override fun invoke(): Any {
        return when {
            // Rope is tested first, so a task flagged both rope and adventure opens the rope
            // challenge.
            isRope -> activity.launchRopeChallenge(task)
            // A ready adventure submits the check-in directly with qualWins; a not-ready one falls
            // to the next branch and opens the adventure.
            isAdv && advReady -> activity.submitCheckin(task.id, qualWins, null, null)
            isAdv -> activity.launchAdventure(task)
            // Only these two exact timerMode strings reach the focus screen; any other value falls
            // through.
            task.timerMode == "countdown" || task.timerMode == "countup" ->
                activity.launchTaskFocus(task)
            task.requirePhoto -> activity.showCheckinConfirmDialog(task, null, null)
            else -> {
                // The active pet is looked up by the child's activePetId before the display name
                // is resolved.
                val petName = GrowthMeta.resolvePetDisplayName(
                    state.child,
                    state.catalog,
                    GrowthMeta.findActivePet(state.pets, state.child.activePetId),
                )
                MaterialAlertDialogBuilder(activity)
                    .setTitle("确认完成任务？")
                    .setMessage("已完成「${task.label}」，现在喂「$petName」并领取 +${task.pts} 成长值吗？")
                    .setPositiveButton("✓ 确认打卡") { _, _ -> activity.submitCheckin(task.id, null, null, null) }
                    .setNegativeButton("再想想", null)
                    .show()
            }
        }
    }
}
