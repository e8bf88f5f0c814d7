/*
 * Builds the message for a newly unlocked streak badge: badge emoji, tier emoji and label, badge
 * name, streak length and task.
 */
package com.lanrarex.child

internal object UnlockedChallengeMessage : (UnlockedChallengeItem) -> CharSequence {
    override fun invoke(item: UnlockedChallengeItem): CharSequence {
        val ts = ChallengeMeta.INSTANCE.tierStyle(item.badgeTier)
        val reward = ChallengeMeta.INSTANCE.rewardSummary(item.bonusXp, item.bonusCoupons)
        // The reward line is appended only when rewardSummary returns non-empty text.
        val rewardLine = if (reward.isNotEmpty()) "\n🎁 额外获得：${reward}" else ""
        return "${item.badgeEmoji} ${ts.emoji}${ts.label}「${item.badgeName}」\n坚持连续 ${item.targetDays} 天完成「${item.taskLabel}」！$rewardLine"
    }
}
