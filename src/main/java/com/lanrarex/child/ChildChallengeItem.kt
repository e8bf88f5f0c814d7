package com.lanrarex.child

// ───── 挑战实体 ───────────────────────────────────────────────────────────

data class ChildChallengeItem(
    val id: String = "",
    val challengeId: String,
    val taskId: String,
    val taskLabel: String,
    val title: String,
    val targetDays: Int,
    val badgeName: String,
    val badgeEmoji: String,
    val badgeTier: String = "gold",
    val bonusXp: Int = 0,
    val bonusCoupons: Int = 0,
    val status: String,
    val claimedDate: String = "",
    val currentStreak: Int = 0,
    val lastCheckinDate: String = "",
    val todayChecked: Boolean = false,
    val completedDate: String = "",
    val equipped: Boolean = false
)
