// Stand-in for the app's backend server, for local runs and tests: the challenge board and badge
// wall (ChallengesActivity): board, taking a challenge, equipping a badge.
package stubserver;

import static stubserver.StubServer.fail;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

/**
 * Serves the child's challenge board and badge endpoints from the shared Store. list returns the
 * board; claim creates a child_challenges record, counting its streak back through earlier
 * check-in logs; equip sets or clears the child's equipped_badge_id. Every handler answers with a
 * board rebuilt by board(), which pairs each family template with the child's own record, if any,
 * through item().
 */
final class ChallengeApi {
    private final Store store;

    ChallengeApi(Store store) {
        this.store = store;
    }

    /**
     * All of this child's records, in any status, so a finished challenge still counts as taken.
     */
    private List<JSONObject> mine(JSONObject me) {
        return store.where("child_challenges", "child_id", me.optString("id"));
    }

    /** A template joined with the child's record, if any (ChallengeMeta.parseChallengeArray shape). */
    private JSONObject item(JSONObject tpl, JSONObject cc, JSONObject me, String date) throws Exception {
        JSONObject o = ChildApi.copy(tpl, "family_id");
        JSONObject task = store.byId("tasks", tpl.optString("task_id"));
        // A template whose task is gone gets an empty label rather than failing.
        o.put("task_label", task == null ? "" : task.optString("label"));
        // id is the child's record id, and is empty while the challenge is only available;
        // challenge_id always holds the template id.
        o.put("challenge_id", tpl.optString("id")).put("id", cc == null ? "" : cc.optString("id"));
        // An untaken template returns early, so it carries no today_checked or equipped key.
        if (cc == null) return o.put("status", "available");
        for (String k : new String[]{"status", "claimed_date", "current_streak", "last_checkin_date", "completed_date"})
            if (cc.has(k)) o.put(k, cc.opt(k));
        // True only when the newest counted check-in is on the requested date.
        o.put("today_checked", date.equals(cc.optString("last_checkin_date")));
        return o.put("equipped", cc.optString("id").equals(me.optString("equipped_badge_id")));
    }

    /** The board: family templates not taken yet, active ones, and completed ones (badges, newest first). */
    JSONObject board(JSONObject me, String date) throws Exception {
        JSONArray available = new JSONArray(), active = new JSONArray(), badges = new JSONArray();
        List<JSONObject> taken = mine(me);
        for (JSONObject tpl : store.where("challenges", "family_id", me.optString("family_id"))) {
            // A template is available only while the child has no record for it at all.
            if (taken.stream().noneMatch(cc -> cc.optString("challenge_id").equals(tpl.optString("id"))))
                available.put(item(tpl, null, me, date));
        }
        // completed_date strings are the ISO dates that claim stores, so a reversed string sort
        // puts the newest first; active records hold an empty completed_date and sort last.
        taken.sort(Comparator.comparing((JSONObject cc) -> cc.optString("completed_date")).reversed());
        for (JSONObject cc : taken) {
            JSONObject tpl = store.byId("challenges", cc.optString("challenge_id"));
            // A record whose template was removed is left off the board.
            if (tpl == null) continue;
            // A status other than active or completed shows in no list.
            if (cc.optString("status").equals("active")) active.put(item(tpl, cc, me, date));
            else if (cc.optString("status").equals("completed")) badges.put(item(tpl, cc, me, date));
        }
        return new JSONObject().put("available", available).put("active", active).put("badges", badges)
                .put("equipped_badge_id", me.optString("equipped_badge_id", ""));
    }

    /** C1 GET /api/child/challenges?date= → board. */
    JSONObject list(Req r) throws Exception {
        return board(r.me, r.date());
    }

    /**
     * C2 POST /api/child/challenges/{challengeId}/claim {date} → {ok, board, unlocked_challenges}.
     * The streak starts from the child's run of daily check-ins on the task up to today (or
     * yesterday); a run that already reaches target_days completes it at once and pays the bonus.
     */
    JSONObject claim(Req r) throws Exception {
        JSONObject me = r.me;
        String date = r.date();
        JSONObject tpl = store.byId("challenges", r.params[0]);
        // A template from another family answers 404, the same as an unknown id.
        if (tpl == null || !tpl.optString("family_id").equals(me.optString("family_id"))) throw fail(404, "没有找到这个挑战");
        // A second claim is refused whatever the first one's status, so a completed challenge
        // cannot be restarted.
        if (mine(me).stream().anyMatch(cc -> cc.optString("challenge_id").equals(tpl.optString("id"))))
            throw fail(400, "这个挑战已经领取过啦");
        LocalDate day = LocalDate.parse(date);
        // With no check-in today, counting starts from yesterday, so a run not yet continued today
        // still counts.
        if (!checkedIn(me, tpl.optString("task_id"), day)) day = day.minusDays(1);
        // last is the newest day of the run, or empty when neither today nor yesterday has a
        // check-in.
        String last = checkedIn(me, tpl.optString("task_id"), day) ? day.toString() : "";
        int streak = 0;
        // Example: check-ins on the three days before today but not today: day moves to yesterday,
        // the loop counts 3 and stops at the fourth day back.
        while (checkedIn(me, tpl.optString("task_id"), day)) { streak++; day = day.minusDays(1); }
        JSONObject cc = store.insert("child_challenges", new JSONObject().put("id", store.newId("cc"))
                .put("child_id", me.optString("id")).put("challenge_id", tpl.optString("id")).put("status", "active")
                .put("claimed_date", date).put("current_streak", streak).put("last_checkin_date", last).put("completed_date", ""));
        JSONArray unlocked = new JSONArray();
        // A missing target_days means 7, and zero or less means 1, so a claim with no run never
        // completes at once.
        int target = Math.max(1, tpl.optInt("target_days", 7));
        // Example: target 3 and streak 3 complete the challenge at claim time.
        if (streak >= target) {
            cc.put("status", "completed").put("completed_date", date);
            // XP is added only for a positive bonus; coupons are always added, and a missing
            // bonus_coupons adds 0.
            if (tpl.optInt("bonus_xp") > 0) store.addXp(me, tpl.optInt("bonus_xp"));
            me.put("coupons", me.optInt("coupons") + tpl.optInt("bonus_coupons"));
            JSONObject it = item(tpl, cc, me, date);
            unlocked.put(ChildApi.copy(it, "id", "status", "claimed_date", "current_streak", "last_checkin_date",
                    "today_checked", "equipped").put("child_challenge_id", cc.optString("id")));
        }
        // The board is built after the record and the child have changed, so it shows this claim.
        return new JSONObject().put("ok", true).put("unlocked_challenges", unlocked).put("board", board(me, date));
    }

    private boolean checkedIn(JSONObject me, String taskId, LocalDate day) {
        String d = day.toString();
        // Photo logs never count as a day's check-in; a log of any other type does.
        return store.first("logs", l -> l.optString("child_id").equals(me.optString("id")) && l.optString("task_id").equals(taskId)
                && l.optString("checkin_date").equals(d) && !"photo".equals(l.optString("log_type"))) != null;
    }

    /**
     * C3 POST /api/child/badges/{childChallengeId}/equip {equip: bool} → {ok, equipped_badge_id,
     * board}. equip:false takes the badge off when it is the one worn.
     */
    JSONObject equip(Req r) throws Exception {
        JSONObject me = r.me;
        JSONObject cc = store.byId("child_challenges", r.params[0]);
        // Someone else's badge answers 404, as an unknown id does.
        if (cc == null || !cc.optString("child_id").equals(me.optString("id"))) throw fail(404, "没有找到这枚徽章");
        if (!cc.optString("status").equals("completed")) throw fail(400, "完成挑战后才能佩戴徽章");
        // A body without equip means equip; equipping replaces whatever badge was worn.
        if (r.body.optBoolean("equip", true)) me.put("equipped_badge_id", cc.optString("id"));
        else if (cc.optString("id").equals(me.optString("equipped_badge_id"))) me.put("equipped_badge_id", "");
        return new JSONObject().put("ok", true).put("equipped_badge_id", me.optString("equipped_badge_id", ""))
                .put("board", board(me, r.date()));
    }
}
