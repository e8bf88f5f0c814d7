// Stand-in for the app's backend server, for local runs and tests: child state (S1), pets and dex
// (P1-P6), questions and adventure (Q1-Q4).
package stubserver;

import static stubserver.StubServer.fail;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

final class ChildApi {
    private final Store store;
    SocialApi social;

    ChildApi(Store store) {
        this.store = store;
    }

    /** Task fields filled in when the seed leaves them out (the parser's own defaults). */
    private static final Object[][] TASK_DEFAULTS = {{"emoji", "✨"}, {"icon_url", ""}, {"pts", 3}, {"scope", "all"},
            {"task_type", "normal"}, {"duration_sec", 60}, {"target_count", 60}, {"min_difficulty", "any"},
            {"timer_mode", "none"}, {"require_photo", false}, {"max_photos", 1}};

    /** A copy of a record without the given internal keys. */
    static JSONObject copy(JSONObject src, String... drop) throws Exception {
        JSONObject out = new JSONObject(src.toString());
        for (String k : drop) out.remove(k);
        return out;
    }

    // ---------------------------------------------------------------- S1 child state

    JSONObject state(Req r) throws Exception {
        return buildState(r.me, r.date());
    }

    /** The full ChildState (GrowthMeta.parseChildState) of a child for a yyyy-MM-dd date. */
    JSONObject buildState(JSONObject child, String date) throws Exception {
        String cid = child.optString("id");
        String famId = child.optString("family_id");
        JSONObject fam = store.byId("families", famId);
        LocalDate day = LocalDate.parse(date);
        JSONObject s = new JSONObject().put("today", date);
        s.put("family", new JSONObject().put("id", famId).put("name", fam == null ? "我的家" : fam.optString("name"))
                .put("family_code", fam == null ? "" : fam.optString("family_code")));
        s.put("child_count", store.where("children", "family_id", famId).size());

        // Tasks for this child, and today's counts from the logs.
        JSONArray tasks = new JSONArray();
        List<JSONObject> myTasks = store.where("tasks", t -> t.optString("family_id").equals(famId)
                && (t.optString("scope", "all").equals("all") || t.optString("scope").equals(cid)));
        for (JSONObject t : myTasks) {
            JSONObject o = copy(t, "family_id", "icon_color");
            for (Object[] d : TASK_DEFAULTS) if (!o.has((String) d[0])) o.put((String) d[0], d[1]);
            tasks.put(o);
        }
        s.put("tasks", tasks);

        String from = day.minusDays(59).toString();
        List<JSONObject> logs = store.where("logs", l -> l.optString("child_id").equals(cid)
                && l.optString("checkin_date").compareTo(from) >= 0 && l.optString("checkin_date").compareTo(date) <= 0);
        logs.sort(Comparator.comparingLong((JSONObject l) -> l.optLong("created_at")).reversed());
        JSONObject taskCounts = new JSONObject(), photoCounts = new JSONObject();
        JSONArray logArr = new JSONArray();
        for (JSONObject l : logs) {
            JSONObject o = copy(l, "child_id", "photo_color");
            if (!o.has("log_type")) o.put("log_type", "checkin");
            logArr.put(o);
            if (!l.optString("checkin_date").equals(date)) continue;
            String tid = l.optString("task_id");
            if (!"photo".equals(o.optString("log_type"))) taskCounts.put(tid, taskCounts.optInt(tid) + 1);
            if (l.optBoolean("has_photo")) photoCounts.put(tid, photoCounts.optInt(tid) + 1);
        }
        JSONArray doneIds = new JSONArray();
        for (JSONObject t : myTasks) {
            int max = t.optBoolean("require_photo") && t.optInt("max_photos", 1) > 1 ? Math.min(20, t.optInt("max_photos")) : 1;
            if (taskCounts.optInt(t.optString("id")) >= max) doneIds.put(t.optString("id"));
        }
        s.put("today_done_ids", doneIds).put("today_task_counts", taskCounts).put("today_photo_counts", photoCounts);
        s.put("logs", logArr);

        // Week strip (Monday first) and check-in streak, for the home header.
        JSONArray week = new JSONArray();
        LocalDate monday = day.with(DayOfWeek.MONDAY);
        for (int i = 0; i < 7; i++) {
            String d = monday.plusDays(i).toString();
            week.put(new JSONObject().put("date", d).put("weekday", i + 1).put("checkins", checkinsOn(logs, d))
                    .put("is_today", d.equals(date)));
        }
        s.put("week_days", week);
        int streak = 0;
        LocalDate d = checkinsOn(logs, date) > 0 ? day : day.minusDays(1);
        while (checkinsOn(logs, d.toString()) > 0) { streak++; d = d.minusDays(1); }

        // Catalog, pets, owned species, polaroids.
        JSONArray catalog = new JSONArray();
        for (JSONObject sp : store.table("species")) catalog.put(copy(sp));
        s.put("catalog", catalog);
        JSONArray pets = new JSONArray();
        JSONObject owned = new JSONObject();
        for (JSONObject p : store.petsOf(cid)) {
            pets.put(petJson(p));
            owned.put(p.optString("species_id"), "领养于 " + p.optString("adopted_date"));
        }
        s.put("pets", pets).put("owned", owned);
        List<JSONObject> pols = store.where("polaroids", "child_id", cid);
        pols.sort(Comparator.comparingLong((JSONObject p) -> p.optLong("created_at")).reversed());
        JSONArray polArr = new JSONArray();
        for (JSONObject p : pols) polArr.put(copy(p, "child_id"));
        s.put("polaroids", polArr);

        // Challenges and badges.
        JSONArray active = new JSONArray();
        int badges = 0;
        JSONObject equipped = null;
        Set<String> taken = new HashSet<>();
        for (JSONObject cc : store.where("child_challenges", "child_id", cid)) {
            JSONObject ch = challengeJson(cc, child, date);
            taken.add(cc.optString("challenge_id"));
            if (cc.optString("status").equals("active")) active.put(ch);
            if (cc.optString("status").equals("completed")) {
                badges++;
                if (ch.optBoolean("equipped")) equipped = ch;
            }
        }
        s.put("active_challenges", active);
        s.put("available_challenge_count", store.where("challenges",
                c -> c.optString("family_id").equals(famId) && !taken.contains(c.optString("id"))).size());

        // The child object: stored fields plus everything derived.
        JSONObject c = copy(child, "password", "family_id", "avatar_color", "ai_enabled");
        JSONObject pet = store.activePet(child);
        c.put("active_pet_id", pet == null ? "" : pet.optString("id"));
        if (c.optString("active_companion", "").isEmpty() && pet != null) c.put("active_companion", pet.optString("species_id"));
        c.put("needs_starter_pet", pet == null);
        c.put("active_pet_xp", pet == null ? 0 : pet.optInt("xp"));
        c.put("level", pet == null ? 0 : Store.levelForXp(pet.optInt("xp")));
        c.put("pet_health", pet == null ? "normal" : pet.optString("pet_health", "normal"));
        c.put("max_owned_groups", child.optInt("max_owned_groups", 3));
        c.put("unread_letters", store.where("letters", l -> l.optString("child_id").equals(cid)
                && l.optString("sender_role").equals("parent") && !l.optBoolean("is_read")).size());
        c.put("unread_chat", social.unreadChat("child", cid));
        c.put("pending_friend_requests", store.where("friend_requests", q -> q.optString("to_child_id").equals(cid)
                && q.optString("status").equals("pending")).size());
        JSONObject adv = adventureDay(cid, date, false);
        c.put("adventure_xp_today", adv == null ? 0 : adv.optInt("xp_earned"));
        c.put("adventure_xp_limit", child.optInt("adventure_xp_limit", 10));
        c.put("adventure_wins_by_diff", adv == null ? winsJson(null) : winsJson(adv.optJSONObject("wins")));
        c.put("badge_count", badges);
        if (equipped != null) c.put("equipped_badge", equipped);
        c.put("streak_days", streak);
        s.put("child", c);
        return s;
    }

    private static int checkinsOn(List<JSONObject> logs, String date) {
        int n = 0;
        for (JSONObject l : logs)
            if (l.optString("checkin_date").equals(date) && !"photo".equals(l.optString("log_type", "checkin"))) n++;
        return n;
    }

    private JSONObject petJson(JSONObject p) throws Exception {
        return copy(p).put("level", Store.levelForXp(p.optInt("xp")));
    }

    /** A ChildChallenge joined with its template (ChallengeMeta.parseChallengeArray shape). */
    private JSONObject challengeJson(JSONObject cc, JSONObject child, String date) throws Exception {
        JSONObject tpl = store.byId("challenges", cc.optString("challenge_id"));
        JSONObject o = tpl == null ? new JSONObject() : copy(tpl, "family_id");
        JSONObject task = store.byId("tasks", o.optString("task_id"));
        o.put("task_label", task == null ? "" : task.optString("label"));
        for (String k : new String[]{"status", "claimed_date", "current_streak", "last_checkin_date", "completed_date"})
            if (cc.has(k)) o.put(k, cc.opt(k));
        o.put("id", cc.optString("id")).put("challenge_id", cc.optString("challenge_id"));
        o.put("today_checked", date.equals(cc.optString("last_checkin_date")));
        o.put("equipped", cc.optString("id").equals(child.optString("equipped_badge_id")));
        return o;
    }

    // ---------------------------------------------------------------- P1-P6 pets and polaroids

    private JSONObject petOf(JSONObject child, String petId) {
        JSONObject p = store.byId("pets", petId);
        return p != null && p.optString("child_id").equals(child.optString("id")) ? p : null;
    }

    private JSONObject newPet(JSONObject child, String speciesId, boolean active, String date) throws Exception {
        return store.insert("pets", new JSONObject().put("id", store.newId("pet")).put("child_id", child.optString("id"))
                .put("species_id", speciesId).put("pet_name", store.defaultPetName(child, speciesId))
                .put("is_custom_name", false).put("is_active", active).put("pet_health", "normal")
                .put("heal_progress", 0).put("heal_target", 0).put("xp", 0).put("level", 0).put("adopted_date", date));
    }

    private void makeActive(JSONObject child, JSONObject pet) throws Exception {
        for (JSONObject p : store.petsOf(child.optString("id"))) p.put("is_active", p == pet);
        child.put("active_pet_id", pet.optString("id")).put("active_companion", pet.optString("species_id"));
    }

    private JSONObject adoptedReply(JSONObject child, JSONObject pet, String date) throws Exception {
        JSONObject sp = store.byId("species", pet.optString("species_id"));
        return new JSONObject().put("ok", true).put("adopted_pet", petJson(pet))
                .put("adopted", new JSONObject().put("species_id", pet.optString("species_id")).put("name", sp == null ? "" : sp.optString("name")))
                .put("state", buildState(child, date));
    }

    /** P1: a mystery egg or a chosen species, paid with a coupon or 25 surplus XP (above 200). */
    JSONObject adopt(Req r) throws Exception {
        JSONObject child = r.me;
        List<JSONObject> pets = store.petsOf(child.optString("id"));
        if (pets.isEmpty()) throw fail(400, "请先领取初始宠物哦");
        Set<String> owned = new HashSet<>();
        for (JSONObject p : pets) owned.add(p.optString("species_id"));
        String sid;
        if (r.body.optBoolean("mystery")) {
            JSONObject active = store.activePet(child);
            if (active == null || Store.levelForXp(active.optInt("xp")) < 4) throw fail(400, "宠物长到成年体才能开启神秘蛋哦");
            List<String> left = new ArrayList<>();
            for (JSONObject sp : store.table("species"))
                if (!owned.contains(sp.optString("id")) && !sp.optString("id").equals("b0")) left.add(sp.optString("id"));
            if (left.isEmpty()) throw fail(400, "图鉴已经全部集齐啦");
            sid = left.get(store.random.nextInt(left.size()));
        } else {
            sid = r.body.optString("speciesId", "");
            if (store.byId("species", sid) == null) throw fail(404, "图鉴里没有这个伙伴");
            if (owned.contains(sid)) throw fail(400, "已经拥有这个伙伴啦");
        }
        if (child.optInt("coupons") > 0) child.put("coupons", child.optInt("coupons") - 1);
        else if (child.optInt("xp") - 200 >= 25) child.put("xp", child.optInt("xp") - 25);
        else throw fail(400, "没有领养蛋，富余成长值也不够 25 点哦");
        return adoptedReply(child, newPet(child, sid, false, r.date()), r.date());
    }

    /** P2: the first pet; a mystery pick takes a random species. */
    JSONObject starterPet(Req r) throws Exception {
        JSONObject child = r.me;
        if (!store.petsOf(child.optString("id")).isEmpty()) throw fail(400, "已经有初始宠物啦");
        String sid = r.body.optString("speciesId", "");
        if (sid.isEmpty() && r.body.optBoolean("mystery")) {
            List<JSONObject> all = store.table("species");
            sid = all.get(store.random.nextInt(all.size())).optString("id");
        }
        if (store.byId("species", sid) == null) throw fail(404, "图鉴里没有这个伙伴");
        JSONObject pet = newPet(child, sid, true, r.date());
        makeActive(child, pet);
        return adoptedReply(child, pet, r.date());
    }

    /** P3: make an owned pet (by id, else by species) the companion. */
    JSONObject companion(Req r) throws Exception {
        JSONObject child = r.me;
        String petId = r.body.optString("petId", ""), sid = r.body.optString("speciesId", "");
        JSONObject pet = !petId.isEmpty() ? petOf(child, petId)
                : store.first("pets", p -> p.optString("child_id").equals(child.optString("id")) && p.optString("species_id").equals(sid));
        if (pet == null) throw fail(404, "还没有这个伙伴哦");
        makeActive(child, pet);
        return new JSONObject().put("ok", true).put("state", buildState(child, r.date()));
    }

    /** P4: rename; an empty name restores the default. */
    JSONObject petName(Req r) throws Exception {
        JSONObject child = r.me;
        JSONObject pet = petOf(child, r.body.optString("petId", ""));
        if (pet == null) throw fail(404, "没有找到这只宠物");
        String name = r.body.optString("petName", "").trim();
        if (name.codePointCount(0, name.length()) > 16) throw fail(400, "名字最多 16 个字哦");
        if (name.isEmpty()) pet.put("pet_name", store.defaultPetName(child, pet.optString("species_id"))).put("is_custom_name", false);
        else pet.put("pet_name", name).put("is_custom_name", true);
        return new JSONObject().put("ok", true).put("pet_name", pet.optString("pet_name")).put("state", buildState(child, r.date()));
    }

    /** P5: a photo of the child's current avatar with the active pet. */
    JSONObject polaroid(Req r) throws Exception {
        JSONObject child = r.me;
        JSONObject pet = store.activePet(child);
        if (pet == null) throw fail(400, "先领养一只宠物再拍合影吧");
        String note = r.body.optString("note", "").trim();
        if (note.length() > 100) throw fail(400, "留言太长啦");
        String sid = pet.optString("species_id");
        JSONObject p = store.insert("polaroids", new JSONObject().put("id", store.newId("pol")).put("child_id", child.optString("id"))
                .put("avatar_idx", child.optInt("avatar_idx")).put("avatar_url", child.optString("avatar_url", ""))
                .put("pet_ref", sid.equals("b0") ? "main" : sid).put("pet_name", pet.optString("pet_name"))
                .put("pet_lv", Store.levelForXp(pet.optInt("xp"))).put("photo_date", r.date()).put("note", note).put("ai_caption", ""));
        return new JSONObject().put("ok", true).put("polaroid", copy(p, "child_id")).put("state", buildState(child, r.date()));
    }

    /** P6: writes and stores a caption for one of the child's polaroids. */
    JSONObject polaroidCaption(Req r) throws Exception {
        JSONObject p = store.byId("polaroids", r.body.optString("polaroidId", ""));
        if (p == null || !p.optString("child_id").equals(r.id)) throw fail(404, "没有找到这张合影");
        String cap = Gen.caption(r.me.optString("name"), p, store.random);
        p.put("ai_caption", cap);
        return new JSONObject().put("ai_caption", cap).put("polaroid_id", p.optString("id"));
    }

    // ---------------------------------------------------------------- Q1-Q4 quiz and adventure

    static String difficulty(String d) {
        return List.of("easy", "normal", "hard").contains(d) ? d : null;
    }

    /** Q1: questions for age and difficulty, the family's custom ones first, excluding ids. */
    JSONObject questions(Req r) throws Exception {
        int age = Math.max(3, Math.min(14, parseInt(r.q("age", ""), r.me.optInt("age", 7))));
        String diff = difficulty(r.q("difficulty", r.me.optString("quiz_difficulty", "normal")));
        if (diff == null) throw fail(400, "难度只能是 easy、normal 或 hard");
        int limit = Math.max(1, Math.min(100, parseInt(r.q("limit", ""), 40)));
        Set<String> exclude = new HashSet<>(List.of(r.q("exclude", "").split(",")));
        String fam = r.me.optString("family_id");
        List<JSONObject> custom = new ArrayList<>(), others = new ArrayList<>();
        for (JSONObject q : store.table("questions")) {
            if (!q.optString("difficulty").equals(diff) || exclude.contains(q.optString("id"))) continue;
            if (age < q.optInt("min_age", 3) || age > q.optInt("max_age", 14)) continue;
            boolean isCustom = q.optBoolean("is_custom");
            if (isCustom && !q.optString("family_id").equals(fam)) continue;
            (isCustom ? custom : others).add(q);
        }
        custom.addAll(others);
        JSONArray out = new JSONArray();
        for (JSONObject q : custom.subList(0, Math.min(limit, custom.size())))
            out.put(copy(q, "family_id", "min_age", "max_age").put("is_custom", q.optBoolean("is_custom")));
        return new JSONObject().put("questions", out).put("age_label", age + "岁")
                .put("ai_enabled", r.me.optBoolean("ai_enabled", true)).put("difficulty", diff);
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static JSONObject winsJson(JSONObject w) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"easy", "normal", "hard"}) o.put(k, w == null ? 0 : w.optInt(k));
        return o;
    }

    private JSONObject adventureDay(String cid, String date, boolean create) throws Exception {
        JSONObject a = store.first("adventure_daily", x -> x.optString("child_id").equals(cid) && x.optString("date").equals(date));
        if (a == null && create)
            a = store.insert("adventure_daily", new JSONObject().put("child_id", cid).put("date", date).put("xp_earned", 0).put("wins", winsJson(null)));
        return a;
    }

    /** Q2: counts the win and pays XP (easy 2, normal 3, hard 5) up to the daily limit. */
    JSONObject adventureWin(Req r) throws Exception {
        String diff = difficulty(r.body.optString("difficulty", ""));
        if (diff == null) throw fail(400, "难度只能是 easy、normal 或 hard");
        JSONObject day = adventureDay(r.id, r.date(), true);
        JSONObject wins = day.getJSONObject("wins");
        wins.put(diff, wins.optInt(diff) + 1);
        int limit = r.me.optInt("adventure_xp_limit", 10);
        int per = diff.equals("easy") ? 2 : diff.equals("normal") ? 3 : 5;
        int earned = Math.max(0, Math.min(per, limit - day.optInt("xp_earned")));
        day.put("xp_earned", day.optInt("xp_earned") + earned);
        if (earned > 0) store.addXp(r.me, earned);
        int today = day.optInt("xp_earned");
        return new JSONObject().put("earned_xp", earned).put("today_adventure_xp", today).put("daily_limit", limit)
                .put("remaining", Math.max(0, limit - today)).put("reached_limit", today >= limit)
                .put("today_wins_by_diff", winsJson(wins));
    }

    /** Q3: explains the question from the request's own question, options and answer. */
    JSONObject quizExplain(Req r) throws Exception {
        String q = r.body.optString("question", "");
        JSONArray opts = r.body.optJSONArray("options");
        int idx = r.body.optInt("answerIdx", -1);
        if (q.isBlank() || opts == null || idx < 0 || idx >= opts.length()) throw fail(400, "题目信息不完整");
        List<String> options = new ArrayList<>();
        for (int i = 0; i < opts.length(); i++) options.add(opts.optString(i, ""));
        String text = Gen.explain(q, options, idx, r.body.optString("chosen", ""), r.body.optInt("age", r.me.optInt("age", 7)));
        return new JSONObject().put("explain", text).put("ai_generated", true);
    }

    /** Q4: new arithmetic questions for age and difficulty, avoiding the texts given. */
    JSONObject quizGenerate(Req r) throws Exception {
        int age = Math.max(3, Math.min(14, r.body.optInt("age", r.me.optInt("age", 7))));
        String diff = difficulty(r.body.optString("difficulty", r.me.optString("quiz_difficulty", "normal")));
        if (diff == null) throw fail(400, "难度只能是 easy、normal 或 hard");
        int count = Math.max(1, Math.min(5, r.body.optInt("count", 2)));
        Set<String> exclude = new LinkedHashSet<>();
        JSONArray ex = r.body.optJSONArray("excludeQuestions");
        for (int i = 0; ex != null && i < ex.length(); i++) exclude.add(ex.optString(i));
        for (JSONObject q : store.table("questions")) exclude.add(q.optString("question"));
        JSONArray qs = Gen.quiz(age, diff, count, exclude, store.random);
        for (int i = 0; i < qs.length(); i++) qs.getJSONObject(i).put("id", store.newId("ai-q"));
        return new JSONObject().put("questions", qs).put("ai_generated", true);
    }
}
