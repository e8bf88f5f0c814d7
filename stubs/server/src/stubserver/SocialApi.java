// Stand-in for the app's backend server, for local runs and tests: friends (F1-F6), groups
// (G1-G5) and chat messages (M1-M2).
package stubserver;

import static stubserver.StubServer.fail;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

final class SocialApi {
    private static final long ONLINE_MS = 5 * 60_000L;
    private static final String CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private final Store store;

    SocialApi(Store store) {
        this.store = store;
    }

    // ---------------------------------------------------------------- shared views

    private boolean online(JSONObject p) {
        return System.currentTimeMillis() - p.optLong("last_active_at") < ONLINE_MS;
    }

    private JSONObject petInfo(JSONObject o, JSONObject child) throws Exception {
        JSONObject pet = child == null ? null : store.activePet(child);
        return o.put("pet_name", pet == null ? "" : pet.optString("pet_name"))
                .put("active_companion", pet == null ? "" : pet.optString("species_id"))
                .put("pet_level", pet == null ? 0 : Store.levelForXp(pet.optInt("xp")));
    }

    private static boolean readBy(JSONObject m, String who) {
        JSONArray r = m.optJSONArray("read_by");
        for (int i = 0; r != null && i < r.length(); i++) if (who.equals(r.optString(i))) return true;
        return false;
    }

    private static boolean sentBy(JSONObject m, String type, String id) {
        return m.optString("sender_type").equals(type) && m.optString("sender_id").equals(id);
    }

    private static String preview(JSONObject m) {
        return switch (m.optString("msg_type")) {
            case "image" -> "[图片]";
            case "voice" -> "[语音]";
            default -> m.optString("text");
        };
    }

    /** Messages between two people, oldest first. */
    private List<JSONObject> conversation(String aType, String aId, String bType, String bId) {
        return store.where("messages", m -> !m.optString("receiver_type").equals("group")
                && ((sentBy(m, aType, aId) && m.optString("receiver_type").equals(bType) && m.optString("receiver_id").equals(bId))
                || (sentBy(m, bType, bId) && m.optString("receiver_type").equals(aType) && m.optString("receiver_id").equals(aId))));
    }

    private List<JSONObject> groupMessages(String groupId) {
        return store.where("messages", m -> m.optString("receiver_type").equals("group") && m.optString("receiver_id").equals(groupId));
    }

    private int unread(List<JSONObject> msgs, String type, String id) {
        int n = 0;
        for (JSONObject m : msgs) if (!sentBy(m, type, id) && !readBy(m, Store.key(type, id))) n++;
        return n;
    }

    /** Unread chat messages for a person, over friends, family and groups (S1 unread_chat). */
    int unreadChat(String type, String id) {
        int n = store.where("messages", m -> m.optString("receiver_type").equals(type) && m.optString("receiver_id").equals(id)
                && !readBy(m, Store.key(type, id)) && store.canTalk(type, id, m.optString("sender_type"), m.optString("sender_id"))).size();
        for (JSONObject g : groupsOf(type, id)) n += unread(groupMessages(g.optString("id")), type, id);
        return n;
    }

    /** Members of a group as {type, id, role}; family groups hold the whole family. */
    private List<String[]> members(JSONObject g) {
        List<String[]> out = new ArrayList<>();
        if (g.optBoolean("is_family_default")) {
            String fam = g.optString("family_id");
            for (JSONObject p : store.where("parents", "family_id", fam)) out.add(new String[]{"parent", p.optString("id"), "member"});
            for (JSONObject c : store.where("children", "family_id", fam)) out.add(new String[]{"child", c.optString("id"), "member"});
        } else {
            for (JSONObject m : store.where("group_members", "group_id", g.optString("id")))
                out.add(new String[]{m.optString("member_type"), m.optString("member_id"), m.optString("role", "member")});
        }
        return out;
    }

    private String[] membership(JSONObject g, String type, String id) {
        for (String[] m : members(g)) if (m[0].equals(type) && m[1].equals(id)) return m;
        return null;
    }

    private List<JSONObject> groupsOf(String type, String id) {
        return store.where("groups", g -> membership(g, type, id) != null);
    }

    private String groupName(JSONObject g) {
        JSONObject fam = g.optBoolean("is_family_default") ? store.byId("families", g.optString("family_id")) : null;
        return fam != null ? fam.optString("name") : g.optString("name");
    }

    private JSONObject groupJson(JSONObject g, String type, String id) throws Exception {
        List<String[]> mem = members(g);
        JSONArray arr = new JSONArray();
        List<String> names = new ArrayList<>();
        for (String[] m : mem) {
            JSONObject p = store.person(m[0], m[1]);
            if (p == null) continue;
            names.add(p.optString("name"));
            arr.put(new JSONObject().put("member_type", m[0]).put("member_id", m[1]).put("name", p.optString("name"))
                    .put("role_label", m[0].equals("parent") ? p.optString("role_label", "家长") : "小朋友")
                    .put("avatar_idx", p.optInt("avatar_idx")).put("avatar_url", p.optString("avatar_url", ""))
                    .put("role", m[2]).put("is_online", online(p)).put("last_active_at", p.optLong("last_active_at")));
        }
        List<JSONObject> msgs = groupMessages(g.optString("id"));
        JSONObject last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
        String[] mine = membership(g, type, id);
        boolean owner = mine != null && mine[2].equals("owner");
        String lastText = "";
        if (last != null) {
            JSONObject s = store.person(last.optString("sender_type"), last.optString("sender_id"));
            lastText = (s == null ? "" : s.optString("name") + "：") + preview(last);
        }
        return new JSONObject().put("id", g.optString("id")).put("name", groupName(g))
                .put("is_family_default", g.optBoolean("is_family_default"))
                .put("can_delete", owner && !g.optBoolean("is_family_default"))
                .put("member_count", arr.length()).put("members_preview", String.join("、", names.subList(0, Math.min(4, names.size()))))
                .put("unread_count", unread(msgs, type, id)).put("last_message", lastText)
                .put("last_message_at", last == null ? 0 : last.optLong("created_at"))
                .put("my_role", owner ? "owner" : "member").put("members", arr);
    }

    /** A group the caller belongs to, else 404 (also for a dissolved group). */
    private JSONObject myGroup(Req r, String groupId) {
        JSONObject g = store.byId("groups", groupId);
        if (g == null || membership(g, r.role, r.id) == null) throw fail(404, "该群聊已被群主解散");
        return g;
    }

    private JSONObject friendJson(String type, String id, JSONObject me, boolean family) throws Exception {
        JSONObject p = store.person(type, id);
        List<JSONObject> conv = conversation("child", me.optString("id"), type, id);
        JSONObject last = conv.isEmpty() ? null : conv.get(conv.size() - 1);
        JSONObject o = new JSONObject().put("peer_type", type).put("peer_id", id).put("name", p.optString("name"))
                .put("nickname", p.optString("name")).put("username", p.optString("username"))
                .put("role_label", type.equals("parent") ? p.optString("role_label", "家长") : family ? "家人" : "朋友")
                .put("group_name", family ? "家庭" : "朋友").put("is_family", family)
                .put("avatar_idx", p.optInt("avatar_idx")).put("avatar_url", p.optString("avatar_url", ""))
                .put("unread_count", unread(conv, "child", me.optString("id")))
                .put("last_message", last == null ? "" : preview(last)).put("last_message_at", last == null ? 0 : last.optLong("created_at"))
                .put("is_online", online(p)).put("last_active_at", p.optLong("last_active_at"));
        return petInfo(o, type.equals("child") ? p : null);
    }

    private JSONObject requestJson(JSONObject q, String otherChildId) throws Exception {
        JSONObject other = store.byId("children", otherChildId);
        JSONObject o = new JSONObject().put("id", q.optString("id")).put("from_child_id", q.optString("from_child_id"))
                .put("to_child_id", q.optString("to_child_id")).put("name", other.optString("name"))
                .put("username", other.optString("username")).put("avatar_idx", other.optInt("avatar_idx"))
                .put("avatar_url", other.optString("avatar_url", "")).put("message", q.optString("message"))
                .put("status", q.optString("status")).put("created_at", q.optLong("created_at"));
        return petInfo(o, other);
    }

    // ---------------------------------------------------------------- F1-F6 friends

    /** F1: the social overview (SocialParser.parseOverview). */
    JSONObject overview(Req r) throws Exception {
        JSONObject me = r.me;
        String myId = me.optString("id");
        JSONArray friends = new JSONArray();
        for (String[] f : store.familyOf("child", myId)) friends.put(friendJson(f[0], f[1], me, true));
        List<JSONObject> pals = new ArrayList<>();
        for (JSONObject f : store.where("friendships", f -> f.optString("child_a").equals(myId) || f.optString("child_b").equals(myId))) {
            String other = f.optString("child_a").equals(myId) ? f.optString("child_b") : f.optString("child_a");
            if (store.byId("children", other) != null) pals.add(friendJson("child", other, me, false));
        }
        pals.sort(Comparator.comparingLong((JSONObject f) -> f.optLong("last_message_at")).reversed());
        for (JSONObject f : pals) friends.put(f);
        JSONArray groups = new JSONArray();
        List<JSONObject> gs = groupsOf("child", myId);
        gs.sort(Comparator.comparing((JSONObject g) -> !g.optBoolean("is_family_default")));
        for (JSONObject g : gs) groups.put(groupJson(g, "child", myId));
        JSONArray in = new JSONArray(), out = new JSONArray();
        for (JSONObject q : store.where("friend_requests", "status", "pending")) {
            if (q.optString("to_child_id").equals(myId)) in.put(requestJson(q, q.optString("from_child_id")));
            if (q.optString("from_child_id").equals(myId)) out.put(requestJson(q, q.optString("to_child_id")));
        }
        JSONObject self = new JSONObject().put("id", myId).put("name", me.optString("name")).put("username", me.optString("username"))
                .put("friend_code", me.optString("friend_code")).put("qr_payload", me.optString("friend_code"))
                .put("avatar_idx", me.optInt("avatar_idx")).put("avatar_url", me.optString("avatar_url", ""));
        return new JSONObject().put("self", self).put("groups", new JSONArray().put("家庭").put("朋友"))
                .put("friends", friends).put("chat_groups", groups).put("incoming_requests", in).put("outgoing_requests", out)
                .put("max_owned_groups", me.optInt("max_owned_groups", 3)).put("owned_group_count", ownedGroups(myId));
    }

    private int ownedGroups(String childId) {
        return store.where("group_members", m -> m.optString("member_type").equals("child")
                && m.optString("member_id").equals(childId) && m.optString("role").equals("owner")).size();
    }

    /** A child by share code, QR payload (= share code) or username. */
    private JSONObject findChild(String keyword) {
        String k = keyword.trim();
        if (k.isEmpty()) return null;
        return store.first("children", c -> c.optString("friend_code").equalsIgnoreCase(k) || c.optString("username").equalsIgnoreCase(k));
    }

    private String relation(JSONObject me, JSONObject other) {
        String a = me.optString("id"), b = other.optString("id");
        if (a.equals(b)) return "self";
        if (me.optString("family_id").equals(other.optString("family_id"))) return "family";
        if (store.friendship(a, b) != null) return "friend";
        if (pending(b, a) != null) return "pending_incoming";
        if (pending(a, b) != null) return "pending_outgoing";
        return "none";
    }

    private JSONObject pending(String from, String to) {
        return store.first("friend_requests", q -> q.optString("from_child_id").equals(from)
                && q.optString("to_child_id").equals(to) && q.optString("status").equals("pending"));
    }

    /** F2: lookup; sends both reply shapes the app reads (candidate, and peer with flags). */
    JSONObject lookup(Req r) throws Exception {
        JSONObject c = findChild(r.q("q", ""));
        if (c == null) throw fail(404, "未找到该小伙伴");
        String rel = relation(r.me, c);
        JSONObject cand = petInfo(new JSONObject().put("child_id", c.optString("id")).put("name", c.optString("name"))
                .put("username", c.optString("username")).put("avatar_idx", c.optInt("avatar_idx"))
                .put("avatar_url", c.optString("avatar_url", "")).put("relation_status", rel), c);
        String hint = switch (rel) {
            case "self" -> "这是你自己哦";
            case "family" -> "你们是一家人，已经在「家庭」分组里啦";
            case "friend" -> "你们已经是好友啦";
            case "pending_incoming" -> "对方已经向你发出申请，确认就能成为好友";
            case "pending_outgoing" -> "已经发出申请，等待对方同意";
            default -> "加为朋友后就能聊天啦";
        };
        JSONObject peer = new JSONObject().put("name", c.optString("name")).put("ageText", c.optInt("age", 7) + "岁")
                .put("account", c.optString("username")).put("statusHint", hint);
        return new JSONObject().put("candidate", cand).put("peer", peer)
                .put("alreadyApplied", rel.equals("pending_outgoing"))
                .put("alreadyFriend", rel.equals("friend") || rel.equals("family") || rel.equals("self"));
    }

    private void befriend(JSONObject q) throws Exception {
        q.put("status", "accepted").put("responded_at", store.now());
        if (store.friendship(q.optString("from_child_id"), q.optString("to_child_id")) == null)
            store.insert("friendships", new JSONObject().put("id", store.newId("fs"))
                    .put("child_a", q.optString("from_child_id")).put("child_b", q.optString("to_child_id")));
    }

    /** F3: {target, message} or {keyword}; accepts a pending request from the other side. */
    JSONObject request(Req r) throws Exception {
        String target = r.body.optString("target", "");
        JSONObject other = !target.isEmpty() ? store.byId("children", target) : findChild(r.body.optString("keyword", ""));
        if (other == null) throw fail(404, "未找到该小伙伴");
        String myId = r.id, otherId = other.optString("id");
        switch (relation(r.me, other)) {
            case "self" -> throw fail(400, "不能添加自己为好友哦");
            case "family" -> throw fail(400, "你们是一家人，已经在「家庭」分组里啦");
            case "friend" -> throw fail(400, "你们已经是好友啦");
            case "pending_incoming" -> {
                befriend(pending(otherId, myId));
                return new JSONObject().put("ok", true).put("message", "对方已申请，已直接同意，你们成为好友啦！");
            }
            case "pending_outgoing" -> {
                return new JSONObject().put("ok", true).put("message", "已经申请过啦，请等待对方同意");
            }
            default -> {
                String msg = r.body.optString("message", "").trim();
                if (msg.length() > 100) msg = msg.substring(0, 100);
                store.insert("friend_requests", new JSONObject().put("id", store.newId("fr")).put("from_child_id", myId)
                        .put("to_child_id", otherId).put("message", msg).put("status", "pending"));
                return new JSONObject().put("ok", true).put("message", "申请已发送，等待「" + other.optString("name") + "」同意");
            }
        }
    }

    /** F4: {requestId, action: accept|reject} on a request sent to the caller. */
    JSONObject respond(Req r) throws Exception {
        JSONObject q = store.byId("friend_requests", r.body.optString("requestId", ""));
        if (q == null || !q.optString("to_child_id").equals(r.id)) throw fail(404, "没有找到这条好友申请");
        if (!q.optString("status").equals("pending")) throw fail(400, "这条申请已经处理过啦");
        String action = r.body.optString("action", "");
        if (action.equals("accept")) {
            befriend(q);
            return new JSONObject().put("ok", true).put("message", "已同意，你们成为好友啦！");
        }
        if (!action.equals("reject")) throw fail(400, "action 只能是 accept 或 reject");
        q.put("status", "rejected").put("responded_at", store.now());
        return new JSONObject().put("ok", true).put("message", "已拒绝该申请");
    }

    /** F5: removes a friend; family members cannot be removed. */
    JSONObject removeFriend(Req r) throws Exception {
        String peer = r.params[0];
        if (store.sameFamily("child", r.id, store.byId("children", peer) != null ? "child" : "parent", peer))
            throw fail(400, "家人不能移除哦");
        JSONObject f = store.friendship(r.id, peer);
        if (f == null) throw fail(404, "你们还不是好友");
        store.table("friendships").remove(f);
        return new JSONObject().put("ok", true).put("message", "已解除好友关系");
    }

    /** F6: a new share code (the QR payload follows it). */
    JSONObject resetCode(Req r) throws Exception {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(CODE_CHARS.charAt(store.random.nextInt(CODE_CHARS.length())));
            code = sb.toString();
        } while (findChild(code) != null);
        r.me.put("friend_code", code);
        return new JSONObject().put("ok", true).put("friend_code", code).put("qr_payload", code).put("message", "分享码已更新");
    }

    // ---------------------------------------------------------------- G1-G5 groups

    /** Validated {memberType, memberId} entries the caller may add (friends or family). */
    private List<String[]> memberList(Req r, JSONArray arr) {
        List<String[]> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            String type = m.optString("memberType", "child"), id = m.optString("memberId", "");
            if (type.equals(r.role) && id.equals(r.id)) continue;
            if (!store.canTalk(r.role, r.id, type, id)) throw fail(400, "只能邀请好友或家人进群哦");
            boolean dup = false;
            for (String[] o : out) dup |= o[0].equals(type) && o[1].equals(id);
            if (!dup) out.add(new String[]{type, id});
        }
        return out;
    }

    private void addMember(String groupId, String type, String id, String role) throws Exception {
        store.insert("group_members", new JSONObject().put("id", store.newId("gm")).put("group_id", groupId)
                .put("member_type", type).put("member_id", id).put("role", role).put("joined_at", store.now()));
    }

    /** G1: {name, members}; the creator becomes owner, within max_owned_groups. */
    JSONObject createGroup(Req r) throws Exception {
        String name = r.body.optString("name", "").trim();
        if (name.isEmpty()) throw fail(400, "请输入群名称");
        if (name.codePointCount(0, name.length()) > 20) throw fail(400, "群名称最多 20 个字");
        int max = r.me.optInt("max_owned_groups", 3);
        if (max <= 0) throw fail(403, "群聊功能还没有开启哦");
        if (ownedGroups(r.id) >= max) throw fail(400, "最多只能创建 " + max + " 个群聊哦");
        List<String[]> members = memberList(r, r.body.optJSONArray("members"));
        if (members.isEmpty()) throw fail(400, "请至少选择一位好友或家人");
        JSONObject g = store.insert("groups", new JSONObject().put("id", store.newId("g")).put("name", name)
                .put("is_family_default", false).put("owner_type", r.role).put("owner_id", r.id));
        addMember(g.optString("id"), r.role, r.id, "owner");
        for (String[] m : members) addMember(g.optString("id"), m[0], m[1], "member");
        return new JSONObject().put("ok", true).put("message", "群聊「" + name + "」创建成功").put("group", groupJson(g, r.role, r.id));
    }

    /** G2. */
    JSONObject groupInfo(Req r) throws Exception {
        return new JSONObject().put("group", groupJson(myGroup(r, r.params[0]), r.role, r.id));
    }

    private void dissolve(JSONObject g) {
        String id = g.optString("id");
        store.table("groups").remove(g);
        store.table("group_members").removeIf(m -> m.optString("group_id").equals(id));
        store.table("messages").removeIf(m -> m.optString("receiver_type").equals("group") && m.optString("receiver_id").equals(id));
    }

    /** G3: owner only; afterwards message calls for it give 404. */
    JSONObject deleteGroup(Req r) throws Exception {
        JSONObject g = myGroup(r, r.params[0]);
        if (g.optBoolean("is_family_default")) throw fail(400, "家庭群不能解散哦");
        if (!membership(g, r.role, r.id)[2].equals("owner")) throw fail(403, "只有群主才能解散群聊");
        dissolve(g);
        return new JSONObject().put("ok", true).put("message", "群聊已解散");
    }

    /** G4: leaving passes ownership to the longest-standing member; the last one out dissolves it. */
    JSONObject leaveGroup(Req r) throws Exception {
        JSONObject g = myGroup(r, r.params[0]);
        if (g.optBoolean("is_family_default")) throw fail(400, "家庭群不能退出哦");
        String gid = g.optString("id");
        JSONObject mine = store.first("group_members", m -> m.optString("group_id").equals(gid)
                && m.optString("member_type").equals(r.role) && m.optString("member_id").equals(r.id));
        store.table("group_members").remove(mine);
        List<JSONObject> rest = store.where("group_members", "group_id", gid);
        if (rest.isEmpty()) dissolve(g);
        else if (mine.optString("role").equals("owner")) {
            JSONObject heir = rest.get(0);
            heir.put("role", "owner");
            g.put("owner_type", heir.optString("member_type")).put("owner_id", heir.optString("member_id"));
        }
        return new JSONObject().put("ok", true).put("message", "已退出群聊");
    }

    /** G5: {members}; adds the caller's friends or family not yet in the group. */
    JSONObject addMembers(Req r) throws Exception {
        JSONObject g = myGroup(r, r.params[0]);
        if (g.optBoolean("is_family_default")) throw fail(400, "家庭群成员会自动同步，不用邀请哦");
        int added = 0;
        for (String[] m : memberList(r, r.body.optJSONArray("members"))) {
            if (membership(g, m[0], m[1]) != null) continue;
            addMember(g.optString("id"), m[0], m[1], "member");
            added++;
        }
        return new JSONObject().put("ok", true).put("added", added).put("message", "已邀请 " + added + " 位成员")
                .put("group", groupJson(g, r.role, r.id));
    }

    // ---------------------------------------------------------------- M1-M2 messages

    private JSONObject messageJson(JSONObject m, String type, String id) throws Exception {
        JSONObject s = store.person(m.optString("sender_type"), m.optString("sender_id"));
        boolean self = sentBy(m, type, id);
        JSONArray readers = m.optJSONArray("read_by");
        boolean read = !self ? readBy(m, Store.key(type, id))
                : m.optString("receiver_type").equals("group") ? readers != null && readers.length() > 1
                : readBy(m, Store.key(m.optString("receiver_type"), m.optString("receiver_id")));
        return new JSONObject().put("id", m.optString("id")).put("sender_type", m.optString("sender_type"))
                .put("sender_id", m.optString("sender_id")).put("sender_name", s == null ? "" : s.optString("name"))
                .put("sender_avatar_idx", s == null ? 0 : s.optInt("avatar_idx"))
                .put("sender_avatar_url", s == null ? "" : s.optString("avatar_url", ""))
                .put("receiver_type", m.optString("receiver_type")).put("receiver_id", m.optString("receiver_id"))
                .put("is_self", self).put("msg_type", m.optString("msg_type", "text")).put("text", m.optString("text", ""))
                .put("media_url", m.optString("media_url", "")).put("duration_sec", m.optInt("duration_sec"))
                .put("is_read", read).put("created_at", m.optLong("created_at"));
    }

    /** The conversation named by peerType/peerId, checked for access. */
    private List<JSONObject> thread(Req r, String peerType, String peerId) {
        switch (peerType) {
            case "group" -> {
                myGroup(r, peerId);
                return groupMessages(peerId);
            }
            case "child", "parent" -> {
                if (!store.canTalk(r.role, r.id, peerType, peerId)) throw fail(403, "你们还不是好友哦");
                return conversation(r.role, r.id, peerType, peerId);
            }
            default -> throw fail(400, "peerType 只能是 child、parent 或 group");
        }
    }

    /** M1: ascending; with `after`, only newer ones. Marks what the caller receives as read. */
    JSONObject messages(Req r) throws Exception {
        List<JSONObject> msgs = thread(r, r.q("peerType", ""), r.q("peerId", ""));
        long after;
        try {
            after = Long.parseLong(r.q("after", "-1"));
        } catch (NumberFormatException e) {
            after = -1;
        }
        msgs.sort(Comparator.comparingLong(m -> m.optLong("created_at")));
        if (after < 0 && msgs.size() > 100) msgs = msgs.subList(msgs.size() - 100, msgs.size());
        String me = Store.key(r.role, r.id);
        JSONArray out = new JSONArray();
        for (JSONObject m : msgs) {
            if (m.optLong("created_at") <= after) continue;
            if (!sentBy(m, r.role, r.id) && !readBy(m, me)) {
                if (!m.has("read_by")) m.put("read_by", new JSONArray());
                m.getJSONArray("read_by").put(me);
            }
            out.put(messageJson(m, r.role, r.id));
        }
        return new JSONObject().put("messages", out);
    }

    /** M2: text, image or voice; media is stored and served under /media/. */
    JSONObject send(Req r) throws Exception {
        String peerType = r.body.optString("peerType", ""), peerId = r.body.optString("peerId", "");
        thread(r, peerType, peerId);
        String type = r.body.optString("msgType", "text");
        String id = store.newId("m");
        JSONObject m = new JSONObject().put("id", id).put("sender_type", r.role).put("sender_id", r.id)
                .put("receiver_type", peerType).put("receiver_id", peerId).put("msg_type", type)
                .put("read_by", new JSONArray().put(Store.key(r.role, r.id)));
        switch (type) {
            case "text" -> {
                String text = r.body.optString("text", "").trim();
                if (text.isEmpty()) throw fail(400, "消息内容不能为空");
                if (text.length() > 1000) throw fail(400, "消息太长啦");
                m.put("text", text);
            }
            case "image", "voice" -> {
                String data = r.body.optString("mediaData", "");
                int comma = data.startsWith("data:") ? data.indexOf(',') : -1;
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(data.substring(comma + 1));
                } catch (IllegalArgumentException e) {
                    throw fail(400, "文件内容无法识别");
                }
                if (bytes.length == 0) throw fail(400, "文件内容为空");
                if (bytes.length > 10 * 1024 * 1024) throw fail(413, "文件太大啦");
                boolean image = type.equals("image");
                String mime = r.body.optString("mimeType", image ? "image/jpeg" : "audio/mp4");
                String url = image ? "/media/chat/" + id + (mime.contains("png") ? ".png" : ".jpg") : "/media/voice/" + id + ".m4a";
                store.media.put(url, new Store.Blob(mime, bytes));
                m.put("media_url", url);
                if (!image) m.put("duration_sec", Math.max(1, Math.min(60, r.body.optInt("durationSec", 1))));
            }
            default -> throw fail(400, "不支持的消息类型");
        }
        store.insert("messages", m);
        return new JSONObject().put("ok", true).put("message", messageJson(m, r.role, r.id));
    }
}
