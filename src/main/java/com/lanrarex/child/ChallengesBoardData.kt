/*
 * Groups the available, active and badge challenge lists with the equipped badge's id.
 */
package com.lanrarex.child

data class ChallengesBoardData(
    val available: List<ChildChallengeItem>,
    val active: List<ChildChallengeItem>,
    val badges: List<ChildChallengeItem>,
    val equippedBadgeId: String
)
