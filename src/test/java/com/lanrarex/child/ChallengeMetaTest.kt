/*
 * Checks ChallengeMeta's parsing, clamping and text helpers on hand-written JSON, with no server.
 * The runner is Robolectric so that org.json, which comes from the Android framework here, has a
 * working implementation. Each test feeds in edge cases such as missing or blank ids, padded
 * strings, negative numbers, unknown tiers and null input, and compares the results with whole
 * data objects or lists of fields.
 */
package com.lanrarex.child

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChallengeMetaTest {

    /**
     * ChallengeMeta is reached through a static INSTANCE field, so every call below goes through
     * that single object.
     */
    private val meta = ChallengeMeta.INSTANCE

    @Test
    fun parsesChallengesBoard() {
        // Of the four `available` entries, only ch2 survives. The entry with no `challenge_id`,
        // the one whose id is blank and the bare string are all dropped.
        val board = meta.parseChallengesBoard(JSONObject("""
            {"available": [
               {"challenge_id": "ch2", "task_id": "t2", "task_label": "阅读 20 分钟", "title": "阅读之星", "target_days": 14,
                "badge_name": "小书虫", "badge_emoji": "📖", "badge_tier": "silver", "bonus_xp": 20, "bonus_coupons": 1},
               {"title": "没有挑战编号"},
               {"challenge_id": "   ", "title": "空白编号"},
               "ch9"
             ],
             "active": [
               {"id": "cc1", "challenge_id": " ch1 ", "title": "刷牙小达人", "target_days": 7, "badge_tier": "bronze",
                "status": "active", "current_streak": 5, "last_checkin_date": "2025-05-10", "today_checked": true}
             ],
             "badges": [
               {"id": "cc2", "challenge_id": "ch3", "badge_name": "跳跳王", "badge_emoji": "🏆", "status": "completed",
                "completed_date": "2025-05-02", "equipped": true}
             ],
             "equipped_badge_id": "cc2"}
        """))

        val reading = board.available.single()
        // The comparison is positional, so the defaults for fields the entry lacks are pinned: an
        // empty id, status "available", streak 0 and false flags.
        assertEquals(ChildChallengeItem("", "ch2", "t2", "阅读 20 分钟", "阅读之星", 14, "小书虫", "📖", "silver", 20, 1,
            "available", "", 0, "", false, "", false), reading)

        val active = board.active.single()
        // The padded " ch1 " comes back trimmed, and a missing badge name and emoji fall back to
        // the defaults shown.
        assertEquals(listOf("cc1", "ch1", "active", "荣誉徽章", "🏅", "bronze"),
            listOf(active.id, active.challengeId, active.status, active.badgeName, active.badgeEmoji, active.badgeTier))
        assertEquals(listOf(7, 5), listOf(active.targetDays, active.currentStreak))
        assertEquals(true, active.todayChecked)

        val badge = board.badges.single()
        // The badge entry has no tier, so it gets "gold", while the active entry keeps the
        // "bronze" it was given.
        assertEquals(listOf("cc2", "gold", "2025-05-02"), listOf(badge.id, badge.badgeTier, badge.completedDate))
        assertEquals(true, badge.equipped)
        assertEquals("cc2", board.equippedBadgeId)
    }

    @Test
    fun challengeValuesAreClampedAndSectionsDefault() {
        val item = meta.parseChallengeArray(JSONArray("""[{"challenge_id": "c", "target_days": -3, "bonus_xp": -5,
            "bonus_coupons": -1, "current_streak": -2, "badge_emoji": "  "}]""")).single()
        // Target days of -3 becomes 1; negative bonuses and streaks become 0; a blank emoji falls
        // back to the medal.
        assertEquals(listOf(1, 0, 0, 0), listOf(item.targetDays, item.bonusXp, item.bonusCoupons, item.currentStreak))
        assertEquals("🏅", item.badgeEmoji)

        val partial = meta.parseChallengesBoard(JSONObject("""{"active": []}"""))
        // A board with only an empty `active` section, and a null board, both give three empty
        // lists and an empty equipped id.
        assertEquals(ChallengesBoardData(emptyList(), emptyList(), emptyList(), ""), partial)
        assertEquals(ChallengesBoardData(emptyList(), emptyList(), emptyList(), ""), meta.parseChallengesBoard(null))
        assertEquals(emptyList<ChildChallengeItem>(), meta.parseChallengeArray(null))
    }

    @Test
    fun parsesUnlockedListKeyedOnBadgeName() {
        val list = meta.parseUnlockedList(JSONArray("""[
            {"child_challenge_id": "cc2", "challenge_id": "ch3", "title": "跳绳冠军", "task_label": "跳绳 100 下",
             "target_days": 5, "badge_name": " 跳跳王 ", "badge_emoji": "🏆", "badge_tier": "GOLD", "bonus_xp": 15,
             "bonus_coupons": 1, "completed_date": "2025-05-02"},
            {"challenge_id": "ch1", "badge_name": "  "},
            {"challenge_id": "ch2"},
            {"badge_name": "小书虫", "target_days": 0, "bonus_xp": -1, "badge_tier": "Bronze"}
        ]"""))
        // These entries are keyed on badge name. The blank and missing names are dropped, while
        // the last entry is kept even though it has no challenge id.
        assertEquals(2, list.size)
        // The padded badge name is trimmed and "GOLD" is lowercased.
        assertEquals(UnlockedChallengeItem("cc2", "ch3", "跳绳冠军", "跳绳 100 下", 5, "跳跳王", "🏆", "gold", 15, 1, "2025-05-02"), list[0])
        // Target days of 0 becomes 1, a bonus of -1 becomes 0, "Bronze" becomes "bronze", and the
        // missing emoji and strings fall back to defaults.
        assertEquals(UnlockedChallengeItem("", "", "", "", 1, "小书虫", "🏅", "bronze", 0, 0, ""), list[1])
        assertEquals(emptyList<UnlockedChallengeItem>(), meta.parseUnlockedList(null))
    }

    @Test
    fun tiersNormalizeToBronzeSilverOrGold() {
        val raw = listOf(" Silver ", "BRONZE", "platinum", null)
        // Case and padding are ignored; any tier other than bronze or silver, null included,
        // becomes gold.
        assertEquals(listOf("silver", "bronze", "gold", "gold"), raw.map { meta.normalizeBadgeTier(it) })

        val silver = meta.tierStyle(" Silver")
        assertEquals(listOf("silver", "🥈", "银牌徽章"), listOf(silver.key, silver.emoji, silver.label))
        assertEquals(listOf("bronze", "🥉", "铜牌徽章"), meta.tierStyle("bronze").let { listOf(it.key, it.emoji, it.label) })
        assertEquals(listOf("gold", "🥇", "金牌徽章"), meta.tierStyle("diamond").let { listOf(it.key, it.emoji, it.label) })
    }

    @Test
    fun rewardSummaryListsOnlyPositiveRewards() {
        // Each positive reward becomes one part and the parts are joined with " · "; with none
        // positive the result is empty.
        assertEquals("+20 成长值 · +1 神秘蛋券", meta.rewardSummary(20, 1))
        assertEquals("+20 成长值", meta.rewardSummary(20, 0))
        assertEquals("+2 神秘蛋券", meta.rewardSummary(-5, 2))
        assertEquals("", meta.rewardSummary(0, 0))
    }
}
