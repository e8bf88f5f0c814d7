/*
 * Turns challenge JSON into item lists and supplies badge display helpers. parseChallengesBoard
 * reads its three arrays through parseChallengeArray; parseUnlockedList handles a separate entry
 * shape. Both parsers skip non-object entries and entries lacking their key field, default missing
 * fields and clamp counts. Both route badge_tier through normalizeBadgeTier. The object holds no
 * fields, so one INSTANCE serves every caller.
 */
package com.lanrarex.child;

import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChallengeMeta {

    /**
     * Sole instance; the constructor is private and the class keeps no state.
     */
    public static final ChallengeMeta INSTANCE = new ChallengeMeta();

    // ── 解析 ─────────────────

    public final List<ChildChallengeItem> parseChallengeArray(JSONArray array) {
        // A null array, which optJSONArray gives for a missing key, returns the shared kotlin.collections.CollectionsKt.emptyList()
        // list rather than a new ArrayList.
        if (array == null) {
            return kotlin.collections.CollectionsKt.emptyList();
        } else {
            List<ChildChallengeItem> items = new ArrayList<>();
            int index = 0;

            for(int length = array.length(); index < length; ++index) {
                // optJSONObject yields null for entries that are not objects; those are skipped
                // and the loop continues.
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    String challengeId = kotlin.text.StringsKt.trim(object.optString("challenge_id", "")).toString();
                    // challenge_id after trim must be non-empty; entries without it are dropped,
                    // so the result can be shorter than the array.
                    if (challengeId.length() != 0) {
                        String id = object.optString("id", "");
                        Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
                        String taskId = object.optString("task_id", "");
                        Intrinsics.checkNotNullExpressionValue(taskId, "optString(...)");
                        String taskLabel = object.optString("task_label", "");
                        Intrinsics.checkNotNullExpressionValue(taskLabel, "optString(...)");
                        String title = object.optString("title", "");
                        Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                        // A missing target defaults to 1 and zero or negative values are raised to
                        // 1, so targetDays is always at least 1; e.g. -3 becomes 1.
                        int rawTargetDays = object.optInt("target_days", 1);
                        int targetDays = rawTargetDays;
                        if (rawTargetDays < 1) {
                            targetDays = 1;
                        }

                        // Missing badge_name falls back to the fixed default label.
                        String badgeName = object.optString("badge_name", "荣誉徽章");
                        Intrinsics.checkNotNullExpressionValue(badgeName, "optString(...)");
                        String rawEmoji = object.optString("badge_emoji", "\ud83c\udfc5");
                        String badgeEmoji = rawEmoji;
                        // When isBlank reports true for the given emoji, the same default emoji
                        // used for a missing key is substituted.
                        if (kotlin.text.StringsKt.isBlank(rawEmoji)) {
                            badgeEmoji = "\ud83c\udfc5";
                        }

                        // Tier text is reduced to bronze, silver or gold, with gold also the
                        // default when the key is missing.
                        String badgeTier = this.normalizeBadgeTier(object.optString("badge_tier", "gold"));
                        // Negative bonus_xp, bonus_coupons and current_streak values are clamped
                        // to 0; e.g. bonus_xp -5 is stored as 0.
                        int rawValue = object.optInt("bonus_xp", 0);
                        int bonusXp = rawValue;
                        if (rawValue < 0) {
                            bonusXp = 0;
                        }

                        rawValue = object.optInt("bonus_coupons", 0);
                        int bonusCoupons = rawValue;
                        if (rawValue < 0) {
                            bonusCoupons = 0;
                        }

                        // status defaults to "available" and the date fields to empty strings;
                        // present values are kept as given.
                        String status = object.optString("status", "available");
                        Intrinsics.checkNotNullExpressionValue(status, "optString(...)");
                        String claimedDate = object.optString("claimed_date", "");
                        Intrinsics.checkNotNullExpressionValue(claimedDate, "optString(...)");
                        rawValue = object.optInt("current_streak", 0);
                        int currentStreak = rawValue;
                        if (rawValue < 0) {
                            currentStreak = 0;
                        }

                        String lastCheckinDate = object.optString("last_checkin_date", "");
                        Intrinsics.checkNotNullExpressionValue(lastCheckinDate, "optString(...)");
                        // Booleans default to false when missing.
                        boolean todayChecked = object.optBoolean("today_checked", false);
                        String completedDate = object.optString("completed_date", "");
                        Intrinsics.checkNotNullExpressionValue(completedDate, "optString(...)");
                        boolean equipped = object.optBoolean("equipped", false);
                        // Arguments are positional; several adjacent Strings here would still
                        // compile if swapped, so keep the constructor's order.
                        items.add(new ChildChallengeItem(id, challengeId, taskId, taskLabel, title, targetDays, badgeName, badgeEmoji, badgeTier, bonusXp, bonusCoupons, status, claimedDate, currentStreak, lastCheckinDate, todayChecked, completedDate, equipped));
                    }
                }
            }

            return items;
        }
    }

    /**
     * Same rules as parseChallengeArray for unlocked entries, but keyed on a non-empty badge_name
     * after trim. It reads no status, streak, check-in or equipped fields.
     */
    public final List<UnlockedChallengeItem> parseUnlockedList(JSONArray array) {
        if (array == null) {
            return kotlin.collections.CollectionsKt.emptyList();
        } else {
            List<UnlockedChallengeItem> items = new ArrayList<>();
            int index = 0;

            for(int length = array.length(); index < length; ++index) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    String badgeName = kotlin.text.StringsKt.trim(object.optString("badge_name", "")).toString();
                    if (badgeName.length() != 0) {
                        String childChallengeId = object.optString("child_challenge_id", "");
                        Intrinsics.checkNotNullExpressionValue(childChallengeId, "optString(...)");
                        String challengeId = object.optString("challenge_id", "");
                        Intrinsics.checkNotNullExpressionValue(challengeId, "optString(...)");
                        String title = object.optString("title", "");
                        Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                        String taskLabel = object.optString("task_label", "");
                        Intrinsics.checkNotNullExpressionValue(taskLabel, "optString(...)");
                        int rawTargetDays = object.optInt("target_days", 1);
                        int targetDays = rawTargetDays;
                        if (rawTargetDays < 1) {
                            targetDays = 1;
                        }

                        String rawEmoji = object.optString("badge_emoji", "\ud83c\udfc5");
                        String badgeEmoji = rawEmoji;
                        if (kotlin.text.StringsKt.isBlank(rawEmoji)) {
                            badgeEmoji = "\ud83c\udfc5";
                        }

                        // Same tier normalization and reward clamping as the challenge parser.
                        String badgeTier = this.normalizeBadgeTier(object.optString("badge_tier", "gold"));
                        int rawValue = object.optInt("bonus_xp", 0);
                        int bonusXp = rawValue;
                        if (rawValue < 0) {
                            bonusXp = 0;
                        }

                        rawValue = object.optInt("bonus_coupons", 0);
                        int bonusCoupons = rawValue;
                        if (rawValue < 0) {
                            bonusCoupons = 0;
                        }

                        String completedDate = object.optString("completed_date", "");
                        Intrinsics.checkNotNullExpressionValue(completedDate, "optString(...)");
                        items.add(new UnlockedChallengeItem(childChallengeId, challengeId, title, taskLabel, targetDays, badgeName, badgeEmoji, badgeTier, bonusXp, bonusCoupons, completedDate));
                    }
                }
            }

            return items;
        }
    }

    private ChallengeMeta() {
    }

    /**
     * A null object gives kotlin.collections.CollectionsKt.emptyList() for all three lists and an empty badge id; a missing array key
     * gives that shared list for that list only.
     */
    public final ChallengesBoardData parseChallengesBoard(JSONObject object) {
        if (object == null) {
            List empty = kotlin.collections.CollectionsKt.emptyList();
            return new ChallengesBoardData(empty, empty, empty, "");
        }
        List<ChildChallengeItem> available = this.parseChallengeArray(object.optJSONArray("available"));
        List<ChildChallengeItem> active = this.parseChallengeArray(object.optJSONArray("active"));
        List<ChildChallengeItem> badges = this.parseChallengeArray(object.optJSONArray("badges"));
        // Missing equipped_badge_id becomes an empty string.
        String equippedBadgeId = object.optString("equipped_badge_id", "");
        Intrinsics.checkNotNullExpressionValue(equippedBadgeId, "optString(...)");
        return new ChallengesBoardData(available, active, badges, equippedBadgeId);
    }

    /**
     * Maps any tier text to one of bronze, silver or gold, so callers can compare against those
     * three literals.
     */
    public final String normalizeBadgeTier(String tier) {
        String normalized = tier;
        if (tier != null) {
            normalized = kotlin.text.StringsKt.trim(tier).toString();
            if (normalized != null) {
                normalized = normalized.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
            } else {
                normalized = null;
            }
        }

        // Only results matching bronze or silver keep that tier; unknown names such as "platinum"
        // fall back to gold.
        if (Intrinsics.areEqual(normalized, "bronze")) {
            tier = "bronze";
        } else if (Intrinsics.areEqual(normalized, "silver")) {
            tier = "silver";
        } else {
            tier = "gold";
        }

        return tier;
    }

    // ── 展示辅助 ────────────────────────────────────────────────────

    public final String rewardSummary(int bonusXp, int bonusCoupons) {
        ArrayList parts = new ArrayList();
        // Each reward adds a part only when positive, so (20, 0) gives a single bonus_xp part and
        // (0, 0) gives no parts.
        if (bonusXp > 0) {
            parts.add("+" + bonusXp + " 成长值");
        }
        if (bonusCoupons > 0) {
            parts.add("+" + bonusCoupons + " 神秘蛋券");
        }
        // The parts are handed to joinToString with " · " as the separator.
        return kotlin.collections.CollectionsKt.joinToString(parts, " · ", "", "", -1, "...", null);
    }

    /**
     * Normalizes first, so "Silver" gets the silver style and unknown text the gold style.
     */
    public final BadgeTierStyle tierStyle(String tier) {
        String normalized = this.normalizeBadgeTier(tier);
        // Each style carries a tier id, an emoji, a label and four int values fixed per tier.
        return Intrinsics.areEqual(normalized, "bronze") ? new BadgeTierStyle("bronze", "\ud83e\udd49", "铜牌徽章", -2063, -332574, -2516372, -6664930) : (Intrinsics.areEqual(normalized, "silver") ? new BadgeTierStyle("silver", "\ud83e\udd48", "银牌徽章", -460036, -1643277, -6311740, -12693146) : new BadgeTierStyle("gold", "\ud83e\udd47", "金牌徽章", -1816, -69433, -1529800, -6529528));
    }
}
