// Stand-in for the app's backend server, for local runs and tests: the endpoints of the main
// screen (MainActivity): check-in, supplemental photo, undo, avatar, mute, pet chat, changelog.
package stubserver;

import static stubserver.StubServer.fail;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

final class MainApi {
    private final Store store;
    private final ChildApi child;

    MainApi(Store store, ChildApi child) {
        this.store = store;
        this.child = child;
    }

    /** One of the child's tasks (family and scope), else 404. */
    private JSONObject taskOf(JSONObject me, String taskId) {
        JSONObject t = store.byId("tasks", taskId);
        if (t == null || !t.optString("family_id").equals(me.optString("family_id"))
                || !(t.optString("scope", "all").equals("all") || t.optString("scope").equals(me.optString("id"))))
            throw fail(404, "没有找到这个任务");
        return t;
    }

    private List<JSONObject> logsOn(String childId, String taskId, String date) {
        return store.where("logs", l -> l.optString("child_id").equals(childId)
                && l.optString("task_id").equals(taskId) && l.optString("checkin_date").equals(date));
    }

    /** Stores a "data:image/...;base64," photo and returns its URL. */
    private String savePhoto(String dataUrl, String name) {
        int comma = dataUrl.indexOf(',');
        if (!dataUrl.startsWith("data:image/") || comma < 0) throw fail(400, "照片格式不正确");
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(dataUrl.substring(comma + 1));
        } catch (IllegalArgumentException e) {
            throw fail(400, "照片数据不完整");
        }
        if (bytes.length == 0) throw fail(400, "照片是空的");
        String type = dataUrl.substring(5, dataUrl.indexOf(';') > 0 ? dataUrl.indexOf(';') : comma);
        String url = "/media/" + name + (type.equals("image/png") ? ".png" : ".jpg");
        store.media.put(url, new Store.Blob(type, bytes));
        return url;
    }

    private static String reviewFor(JSONObject task) {
        return "「" + task.optString("label") + "」完成得真认真，给你点个大大的赞！";
    }

    /**
     * {taskId, date, actualCount?, actualDuration?, photoData?} → {state, pts, grownXp, healUsed,
     * unlocked_challenges}. Checks the task's own rules, pays points (healing a weak or sick pet
     * first), logs the check-in and advances the task's active challenges.
     */
    JSONObject checkin(Req r) throws Exception {
        JSONObject me = r.me;
        String date = r.date();
        JSONObject task = taskOf(me, r.body.optString("taskId", ""));
        String tid = task.optString("id");
        int max = task.optBoolean("require_photo") && task.optInt("max_photos", 1) > 1 ? Math.min(20, task.optInt("max_photos")) : 1;
        long done = logsOn(me.optString("id"), tid, date).stream().filter(l -> !"photo".equals(l.optString("log_type"))).count();
        if (done >= max) throw fail(400, "今天已经打过卡啦");
        Integer count = r.body.has("actualCount") && !r.body.isNull("actualCount") ? r.body.optInt("actualCount") : null;
        Integer seconds = r.body.has("actualDuration") && !r.body.isNull("actualDuration") ? r.body.optInt("actualDuration") : null;
        String type = task.optString("task_type", "normal");
        if (type.equals("adventure")) {
            int target = Math.max(1, Math.min(10, task.optInt("target_count", 1)));
            if (qualifyingWins(me, task.optString("min_difficulty", "any"), date) < target) throw fail(400, "闯关胜利场数还不够哦");
        }
        if (type.equals("rope_jump") && (count == null || seconds == null
                || count < task.optInt("target_count", 60) || seconds < task.optInt("duration_sec", 60)))
            throw fail(400, "跳绳还没有达标哦");
        String photo = r.body.optString("photoData", "");
        if (task.optBoolean("require_photo") && photo.isEmpty()) throw fail(400, "这个任务需要拍照打卡哦");

        String logId = store.newId("l");
        JSONObject log = new JSONObject().put("id", logId).put("child_id", me.optString("id")).put("task_id", tid)
                .put("task_label", task.optString("label")).put("pts", task.optInt("pts", 3)).put("checkin_date", date)
                .put("created_at", store.now()).put("log_type", "checkin").put("has_photo", !photo.isEmpty());
        if (count != null) log.put("actual_count", count);
        if (seconds != null) log.put("actual_duration", seconds);
        if (!photo.isEmpty()) log.put("photo_url", savePhoto(photo, "photos/" + logId))
                .put("ai_review", new JSONObject().put("comment", reviewFor(task)));
        store.insert("logs", log);

        int pts = task.optInt("pts", 3), healUsed = 0;
        JSONObject pet = store.activePet(me);
        if (pet != null && List.of("sick", "weak").contains(pet.optString("pet_health"))) {
            int need = Math.max(0, pet.optInt("heal_target") - pet.optInt("heal_progress"));
            healUsed = Math.min(pts, need);
            pet.put("heal_progress", pet.optInt("heal_progress") + healUsed);
            if (pet.optInt("heal_progress") >= pet.optInt("heal_target"))
                pet.put("pet_health", "normal").put("heal_progress", 0).put("heal_target", 0);
        }
        int grown = pts - healUsed;
        if (grown > 0) store.addXp(me, grown);

        JSONArray unlocked = new JSONArray();
        for (JSONObject cc : store.where("child_challenges", c -> c.optString("child_id").equals(me.optString("id"))
                && c.optString("status").equals("active"))) {
            JSONObject tpl = store.byId("challenges", cc.optString("challenge_id"));
            if (tpl == null || !tpl.optString("task_id").equals(tid) || date.equals(cc.optString("last_checkin_date"))) continue;
            String yesterday = LocalDate.parse(date).minusDays(1).toString();
            int streak = yesterday.equals(cc.optString("last_checkin_date")) ? cc.optInt("current_streak") + 1 : 1;
            cc.put("current_streak", streak).put("last_checkin_date", date);
            if (streak < tpl.optInt("target_days", 7)) continue;
            cc.put("status", "completed").put("completed_date", date);
            if (tpl.optInt("bonus_xp") > 0) store.addXp(me, tpl.optInt("bonus_xp"));
            me.put("coupons", me.optInt("coupons") + tpl.optInt("bonus_coupons"));
            unlocked.put(new JSONObject().put("child_challenge_id", cc.optString("id")).put("challenge_id", tpl.optString("id"))
                    .put("title", tpl.optString("title")).put("task_label", task.optString("label"))
                    .put("target_days", tpl.optInt("target_days")).put("badge_name", tpl.optString("badge_name"))
                    .put("badge_emoji", tpl.optString("badge_emoji")).put("badge_tier", tpl.optString("badge_tier", "gold"))
                    .put("bonus_xp", tpl.optInt("bonus_xp")).put("bonus_coupons", tpl.optInt("bonus_coupons"))
                    .put("completed_date", date));
        }
        return new JSONObject().put("ok", true).put("pts", pts).put("grownXp", grown).put("healUsed", healUsed)
                .put("unlocked_challenges", unlocked).put("state", child.buildState(me, date));
    }

    private int qualifyingWins(JSONObject me, String minDiff, String date) {
        JSONObject day = store.first("adventure_daily", x -> x.optString("child_id").equals(me.optString("id")) && x.optString("date").equals(date));
        JSONObject w = day == null ? null : day.optJSONObject("wins");
        if (w == null) return 0;
        int easy = w.optInt("easy"), normal = w.optInt("normal"), hard = w.optInt("hard");
        return switch (minDiff) {
            case "hard" -> hard;
            case "normal" -> hard + normal;
            default -> hard + normal + easy;
        };
    }

    /** {taskId, date, photoData} → a "photo" log (no points) for a task, up to its max_photos today. */
    JSONObject checkinPhoto(Req r) throws Exception {
        JSONObject me = r.me;
        String date = r.date();
        JSONObject task = taskOf(me, r.body.optString("taskId", ""));
        String photo = r.body.optString("photoData", "");
        if (photo.isEmpty()) throw fail(400, "请先拍一张照片");
        long photos = logsOn(me.optString("id"), task.optString("id"), date).stream().filter(l -> l.optBoolean("has_photo")).count();
        if (photos >= Math.max(1, task.optInt("max_photos", 1))) throw fail(400, "今天的照片已经晒满啦");
        String logId = store.newId("l");
        store.insert("logs", new JSONObject().put("id", logId).put("child_id", me.optString("id")).put("task_id", task.optString("id"))
                .put("task_label", task.optString("label")).put("pts", 0).put("checkin_date", date).put("created_at", store.now())
                .put("log_type", "photo").put("has_photo", true).put("photo_url", savePhoto(photo, "photos/" + logId))
                .put("ai_review", new JSONObject().put("comment", reviewFor(task))));
        return new JSONObject().put("ok", true).put("state", child.buildState(me, date));
    }

    /** {logId, date} → removes one of today's check-ins and takes its points back. */
    JSONObject undo(Req r) throws Exception {
        JSONObject me = r.me;
        JSONObject log = store.byId("logs", r.body.optString("logId", ""));
        if (log == null || !log.optString("child_id").equals(me.optString("id")) || "photo".equals(log.optString("log_type")))
            throw fail(404, "没有找到这条打卡");
        if (!log.optString("checkin_date").equals(r.date())) throw fail(400, "只能撤销今天的打卡");
        store.table("logs").remove(log);
        int pts = log.optInt("pts");
        me.put("xp", Math.max(0, me.optInt("xp") - pts));
        JSONObject pet = store.activePet(me);
        if (pet != null) {
            int xp = Math.max(0, pet.optInt("xp") - pts);
            pet.put("xp", xp).put("level", Store.levelForXp(xp));
        }
        return new JSONObject().put("ok", true).put("state", child.buildState(me, r.date()));
    }

    /** {avatarIdx} picks a built-in avatar (0..11); {avatarData} stores a photo avatar. */
    JSONObject avatar(Req r) throws Exception {
        JSONObject me = r.me;
        String data = r.body.optString("avatarData", "");
        if (!data.isEmpty()) {
            me.put("avatar_url", savePhoto(data, "avatars/" + me.optString("id") + "-" + store.now()));
        } else if (r.body.has("avatarIdx")) {
            int idx = r.body.optInt("avatarIdx", -1);
            if (idx < 0 || idx > 11) throw fail(400, "没有这个头像");
            me.put("avatar_idx", idx).put("avatar_url", "");
        } else {
            throw fail(400, "请选择一个头像");
        }
        return new JSONObject().put("ok", true).put("avatar_idx", me.optInt("avatar_idx")).put("avatar_url", me.optString("avatar_url", ""))
                .put("state", child.buildState(me, r.date()));
    }

    /** {muted} → stored on the child (state child.muted). */
    JSONObject mute(Req r) throws Exception {
        if (!r.body.has("muted")) throw fail(400, "缺少 muted");
        r.me.put("muted", r.body.optBoolean("muted"));
        return new JSONObject().put("ok", true).put("muted", r.me.optBoolean("muted"));
    }

    /**
     * {petId, message} → {reply}, or {petId, mode:"encourage"|"fact"} for one line from the pet.
     * The reply is written from the message, today's tasks and the pet's species.
     */
    JSONObject petChat(Req r) throws Exception {
        JSONObject me = r.me;
        if (!me.optBoolean("pet_chat_enabled", true)) throw fail(403, "家长暂时关闭了宠物聊天");
        JSONObject pet = store.byId("pets", r.body.optString("petId", ""));
        if (pet == null || !pet.optString("child_id").equals(me.optString("id"))) throw fail(404, "没有找到这只宠物");
        String date = r.date();
        JSONObject sp = store.byId("species", pet.optString("species_id"));
        String name = me.optString("name");
        List<String> todo = new ArrayList<>();
        for (JSONObject t : store.where("tasks", t -> t.optString("family_id").equals(me.optString("family_id"))
                && (t.optString("scope", "all").equals("all") || t.optString("scope").equals(me.optString("id")))))
            if (logsOn(me.optString("id"), t.optString("id"), date).stream().noneMatch(l -> !"photo".equals(l.optString("log_type"))))
                todo.add(t.optString("label"));
        String mode = r.body.optString("mode", "");
        String msg = r.body.optString("message", "").trim();
        String reply;
        if (mode.equals("encourage")) {
            reply = todo.isEmpty() ? name + "，今天的任务全部完成啦，你是最棒的！"
                    : name + "，还有 " + todo.size() + " 个任务：「" + todo.get(0) + "」就从它开始吧，我陪着你！";
        } else if (mode.equals("fact")) {
            String hint = sp == null ? "" : sp.optString("hint", "");
            reply = "小知识：我是" + (sp == null ? "小伙伴" : sp.optString("name")) + (hint.isEmpty() ? "，每天陪你长大一点点~" : "，" + hint);
        } else {
            if (msg.isEmpty()) throw fail(400, "说点什么吧");
            if (msg.length() > 200) throw fail(400, "一次说太多啦，分几次说吧");
            if (msg.contains("累")) reply = "辛苦啦，" + name + "！喝口水休息一下，我给你加油~";
            else if (msg.contains("做什么") || msg.contains("任务")) reply = todo.isEmpty() ? "今天的任务都完成啦，去发现里玩玩吧！"
                    : "我们去完成「" + todo.get(0) + "」吧！";
            else reply = "你说「" + msg + "」，" + pet.optString("pet_name") + "记住啦！还想聊什么？";
            String last = me.optString("pet_chat_last_date", "");
            if (!last.equals(date)) {
                boolean yesterday = last.equals(LocalDate.parse(date).minusDays(1).toString());
                me.put("pet_chat_streak", yesterday ? me.optInt("pet_chat_streak") + 1 : 1).put("pet_chat_last_date", date);
            }
        }
        return new JSONObject().put("reply", reply).put("pet_chat_streak", me.optInt("pet_chat_streak"));
    }

    /** The releases, newest first, as {version_name, date, notes[]}. */
    JSONObject changelog(Req r) throws Exception {
        List<JSONObject> rels = new ArrayList<>(store.table("releases"));
        rels.sort(Comparator.comparingLong((JSONObject x) -> x.optLong("version_code")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject rel : rels) {
            String vn = rel.optString("version_name");
            String date = rel.optString("date", vn.length() >= 10 ? vn.substring(0, 10).replace('.', '-') : "");
            JSONArray notes = new JSONArray();
            for (String line : rel.optString("release_notes", "").split("\n"))
                if (!line.isBlank()) notes.put(line.replaceFirst("^\\s*\\d+[.、]\\s*", "").trim());
            out.put(new JSONObject().put("version_name", vn).put("date", date).put("notes", notes));
        }
        return new JSONObject().put("changelog", out);
    }
}
