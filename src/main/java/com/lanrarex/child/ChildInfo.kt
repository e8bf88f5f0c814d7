/*
 * Snapshot of one child's profile: pet state, XP and level, unread counts, enabled modules,
 * adventure progress and pet-chat settings, with defaults for most fields. The one method sums
 * per-difficulty adventure wins at or above a minimum difficulty.
 */
package com.lanrarex.child

/**
 * As a data class, equals compares every field, including the lists and the map, and copy() builds
 * updated instances.
 */
data class ChildInfo(
    val id: String,
    val name: String,
    val avatarIdx: Int,
    val avatarUrl: String,
    val petName: String,
    val xp: Int,
    /** 当前宠物的点数, 与 [xp] 分开保存。 */
    val activePetXp: Int = 0,
    val level: Int,
    val coupons: Int,
    val activeCompanion: String?,
    /** 当前宠物 id, 默认空字符串。 */
    val activePetId: String = "",
    /** 是否还需要领取 starter 宠物。 */
    val needsStarterPet: Boolean = false,
    val muted: Boolean,
    val petHealth: String = "normal",
    val healProgress: Int = 0,
    val healTarget: Int = 0,
    val age: Int = 7,
    val quizDifficulty: String = "normal",
    /** 已启用的成长模块 id。 */
    val discoverModules: List<String> = GrowthMeta.DEFAULT_DISCOVER_MODULES,
    /** 已启用的健康小工具 id。 */
    val healthMetrics: List<String> = HealthMeta.INSTANCE.getDEFAULT_CHILD_METRICS(),
    /** 当前用户最多能拥有的健康小组数。 */
    val maxOwnedGroups: Int = 3,
    /** 未读家书数。 */
    val unreadLetters: Int = 0,
    /** 未读聊天数。 */
    val unreadChat: Int = 0,
    /** 待处理好友申请数。 */
    val pendingFriendRequests: Int = 0,

    /** 今日冒险已拿 XP。 */
    val adventureXpToday: Int = 0,
    /** 今日冒险 XP 上限。 */
    val adventureXpLimit: Int = 10,
    /** 按难度 (easy/normal/hard) 统计的冒险胜场数。 */
    val adventureWinsByDiff: Map<String, Int> = emptyMap(),
    /** 当前装备的称号; null = 未装备。 */
    val equippedBadge: EquippedBadge? = null,
    /** 拥有的称号数。 */
    val badgeCount: Int = 0,

    // ── 宠物对话设置: 开关 / 提醒间隔 / 休息开始时间 / 连续天数 ──
    val petChatEnabled: Boolean = true,
    val petChatNudgeAfter: Int = 4,
    val petChatSleepStart: String = "21:00",
    val petChatStreak: Int = 0,
) {
    /** 统计难度不低于 [minDiff] 的胜场数。 */
    fun qualifyingWinsToday(minDiff: String): Int {
        // Missing difficulty keys count as zero, so an empty map gives 0, and keys other than
        // easy, normal and hard are ignored.
        val easy = adventureWinsByDiff["easy"] ?: 0
        val normal = adventureWinsByDiff["normal"] ?: 0
        val hard = adventureWinsByDiff["hard"] ?: 0
        // Each minimum also counts every harder tier: wins {easy=2, normal=1, hard=3} give 3 for
        // "hard", 4 for "normal" and 6 for anything else.
        return when (GrowthMeta.normalizeMinDifficulty(minDiff)) {
            "hard" -> hard
            "normal" -> hard + normal
            else -> hard + normal + easy
        }
    }
}
