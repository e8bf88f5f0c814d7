/*
 * Holds a challenge badge as displayed; the tier defaults to gold and the completion date to
 * empty.
 */
package com.lanrarex.child

data class EquippedBadge(
    val id: String,
    val challengeId: String,
    val badgeName: String,
    val badgeEmoji: String,
    val badgeTier: String = "gold",
    val targetDays: Int,
    val taskLabel: String,
    val completedDate: String = ""
)
