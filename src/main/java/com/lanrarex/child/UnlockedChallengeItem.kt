/*
 * Holds one unlocked challenge with its badge and rewards as an immutable value with generated
 * equality and copy.
 */
package com.lanrarex.child

/**
 * Omitted arguments give a gold tier and zero bonus XP and coupons.
 */
data class UnlockedChallengeItem(
    val childChallengeId: String,
    val challengeId: String,
    val title: String,
    val taskLabel: String,
    val targetDays: Int,
    val badgeName: String,
    val badgeEmoji: String,
    val badgeTier: String = "gold",
    val bonusXp: Int = 0,
    val bonusCoupons: Int = 0,
    val completedDate: String = "",
)
