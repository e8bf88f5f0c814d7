/*
 * Turns challenge JSON into item lists and supplies badge display helpers. parseChallengesBoard
 * reads its three arrays through parseChallengeArray; parseUnlockedList handles a separate entry
 * shape. Both parsers skip non-object entries and entries lacking their key field, default missing
 * fields and clamp counts. Both route badge_tier through normalizeBadgeTier. The object holds no
 * fields, so one INSTANCE serves every caller.
 */
package com.lanrarex.child;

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
        // A null array, which optJSONArray gives for a missing key, returns the shared T2.q_2.M
        // list rather than a new ArrayList.
        if (array == null) {
            return (List) T2.q_2.M;
        } else {
            List<ChildChallengeItem> items = new ArrayList<>();
            int index = 0;

            for(int length = array.length(); index < length; ++index) {
                // optJSONObject yields null for entries that are not objects; those are skipped
                // and the loop continues.
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    String challengeId = n3.g.x(object.optString("challenge_id", "")).toString();
                    // challenge_id after n3.g.x must be non-empty; entries without it are dropped,
                    // so the result can be shorter than the array.
                    if (challengeId.length() != 0) {
                        String id = object.optString("id", "");
                        f3.f.d(id, "optString(...)");
                        String taskId = object.optString("task_id", "");
                        f3.f.d(taskId, "optString(...)");
                        String taskLabel = object.optString("task_label", "");
                        f3.f.d(taskLabel, "optString(...)");
                        String title = object.optString("title", "");
                        f3.f.d(title, "optString(...)");
                        // A missing target defaults to 1 and zero or negative values are raised to
                        // 1, so targetDays is always at least 1; e.g. -3 becomes 1.
                        int rawTargetDays = object.optInt("target_days", 1);
                        int targetDays = rawTargetDays;
                        if (rawTargetDays < 1) {
                            targetDays = 1;
                        }

                        // Missing badge_name falls back to the fixed default label.
                        String badgeName = object.optString("badge_name", "荣誉徽章");
                        f3.f.d(badgeName, "optString(...)");
                        String rawEmoji = object.optString("badge_emoji", "\ud83c\udfc5");
                        String badgeEmoji = rawEmoji;
                        // When n3.o_2.e reports true for the given emoji, the same default emoji
                        // used for a missing key is substituted.
                        if (n3.o_2.e(rawEmoji)) {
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
                        f3.f.d(status, "optString(...)");
                        String claimedDate = object.optString("claimed_date", "");
                        f3.f.d(claimedDate, "optString(...)");
                        rawValue = object.optInt("current_streak", 0);
                        int currentStreak = rawValue;
                        if (rawValue < 0) {
                            currentStreak = 0;
                        }

                        String lastCheckinDate = object.optString("last_checkin_date", "");
                        f3.f.d(lastCheckinDate, "optString(...)");
                        // Booleans default to false when missing.
                        boolean todayChecked = object.optBoolean("today_checked", false);
                        String completedDate = object.optString("completed_date", "");
                        f3.f.d(completedDate, "optString(...)");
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
     * after n3.g.x. It reads no status, streak, check-in or equipped fields.
     */
    public final List<UnlockedChallengeItem> parseUnlockedList(JSONArray array) {
        if (array == null) {
            return (List) T2.q_2.M;
        } else {
            List<UnlockedChallengeItem> items = new ArrayList<>();
            int index = 0;

            for(int length = array.length(); index < length; ++index) {
                JSONObject object = array.optJSONObject(index);
                if (object != null) {
                    String badgeName = n3.g.x(object.optString("badge_name", "")).toString();
                    if (badgeName.length() != 0) {
                        String childChallengeId = object.optString("child_challenge_id", "");
                        f3.f.d(childChallengeId, "optString(...)");
                        String challengeId = object.optString("challenge_id", "");
                        f3.f.d(challengeId, "optString(...)");
                        String title = object.optString("title", "");
                        f3.f.d(title, "optString(...)");
                        String taskLabel = object.optString("task_label", "");
                        f3.f.d(taskLabel, "optString(...)");
                        int rawTargetDays = object.optInt("target_days", 1);
                        int targetDays = rawTargetDays;
                        if (rawTargetDays < 1) {
                            targetDays = 1;
                        }

                        String rawEmoji = object.optString("badge_emoji", "\ud83c\udfc5");
                        String badgeEmoji = rawEmoji;
                        if (n3.o_2.e(rawEmoji)) {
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
                        f3.f.d(completedDate, "optString(...)");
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
     * A null object gives T2.q_2.M for all three lists and an empty badge id; a missing array key
     * gives that shared list for that list only.
     */
    public final ChallengesBoardData parseChallengesBoard(JSONObject object) {
        if (object == null) {
            T2.q_2 empty = T2.q_2.M;
            return new ChallengesBoardData(empty, empty, empty, "");
        }
        List<ChildChallengeItem> available = this.parseChallengeArray(object.optJSONArray("available"));
        List<ChildChallengeItem> active = this.parseChallengeArray(object.optJSONArray("active"));
        List<ChildChallengeItem> badges = this.parseChallengeArray(object.optJSONArray("badges"));
        // Missing equipped_badge_id becomes an empty string.
        String equippedBadgeId = object.optString("equipped_badge_id", "");
        f3.f.d(equippedBadgeId, "optString(...)");
        return new ChallengesBoardData(available, active, badges, equippedBadgeId);
    }

    /**
     * Maps any tier text to one of bronze, silver or gold, so callers can compare against those
     * three literals.
     */
    public final String normalizeBadgeTier(String tier) {
        String normalized = tier;
        if (tier != null) {
            normalized = n3.g.x(tier).toString();
            if (normalized != null) {
                normalized = normalized.toLowerCase(Locale.ROOT);
                f3.f.d(normalized, "toLowerCase(...)");
            } else {
                normalized = null;
            }
        }

        // Only results matching bronze or silver keep that tier; unknown names such as "platinum"
        // fall back to gold.
        if (f3.f.a(normalized, "bronze")) {
            tier = "bronze";
        } else if (f3.f.a(normalized, "silver")) {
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
            parts.add((CharSequence) ("+" + bonusXp + " 成长值"));
        }
        if (bonusCoupons > 0) {
            parts.add((CharSequence) ("+" + bonusCoupons + " 神秘蛋券"));
        }
        // The parts are handed to T2.i_2.l with " · " as the separator.
        return T2.i_2.l(parts, " · ", null, null, null, 62);
    }

    /**
     * Normalizes first, so "Silver" gets the silver style and unknown text the gold style.
     */
    public final BadgeTierStyle tierStyle(String tier) {
        String normalized = this.normalizeBadgeTier(tier);
        // Each style carries a tier id, an emoji, a label and four int values fixed per tier.
        return f3.f.a(normalized, "bronze") ? new BadgeTierStyle("bronze", "\ud83e\udd49", "铜牌徽章", -2063, -332574, -2516372, -6664930) : (f3.f.a(normalized, "silver") ? new BadgeTierStyle("silver", "\ud83e\udd48", "银牌徽章", -460036, -1643277, -6311740, -12693146) : new BadgeTierStyle("gold", "\ud83e\udd47", "金牌徽章", -1816, -69433, -1529800, -6529528));
    }
}
