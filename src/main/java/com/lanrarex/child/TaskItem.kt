/*
 * Describes one task and derives its difficulty label, win target, check-in limit and rope-jump
 * match.
 */
package com.lanrarex.child

data class TaskItem(
    val id: String,
    val emoji: String,
    val iconUrl: String = "",
    val label: String,
    val pts: Int,
    val scope: String,
    val taskType: String,
    val durationSec: Int,
    val targetCount: Int,
    val minDifficulty: String = "any",
    val timerMode: String = "none",
    val requirePhoto: Boolean = false,
    val maxPhotos: Int = 1
) {
    fun adventureDiffLabel(): String = when (GrowthMeta.normalizeMinDifficulty(minDifficulty)) {
        "easy" -> "简单及以上"
        "normal" -> "普通及以上"
        "hard" -> "困难难度"
        else -> "不限难度"
    }

    /**
     * Adventure tasks clamp the target to 1..10, so 0 becomes 1 and 15 becomes 10. Other types
     * always need 1.
     */
    fun effectiveAdventureWinsTarget(): Int =
        if (taskType == "adventure") targetCount.coerceIn(1, 10) else 1

    /**
     * Allows several check-ins only when photos are required and maxPhotos exceeds 1.
     */
    fun effectiveMaxCheckins(): Int = if (requirePhoto && maxPhotos > 1) maxPhotos else 1

    fun matchesRopeSession(count: Int, seconds: Int): Boolean =
        taskType == "rope_jump" && count >= targetCount && seconds >= durationSec
}
