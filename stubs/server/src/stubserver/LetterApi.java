// Stand-in for the app's backend server, for local runs and tests: the parent mailbox (L1-L3),
// letters between a child and the parents of its family.
package stubserver;

import static stubserver.StubServer.fail;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

final class LetterApi {
    private static final int MAX_TITLE = 40, MAX_CONTENT = 1000;
    private final Store store;

    LetterApi(Store store) {
        this.store = store;
    }

    private List<JSONObject> lettersOf(String childId) {
        return store.where("letters", "child_id", childId);
    }

    private int unread(String childId) {
        int n = 0;
        for (JSONObject l : lettersOf(childId))
            if (l.optString("sender_role").equals("parent") && !l.optBoolean("is_read")) n++;
        return n;
    }

    private static JSONObject letterJson(JSONObject l) throws Exception {
        return ChildApi.copy(l, "child_id");
    }

    /** L1 GET /api/child/letters → {letters:[Letter] newest first, unread}. */
    JSONObject list(Req r) throws Exception {
        String cid = r.me.optString("id");
        List<JSONObject> mine = lettersOf(cid);
        mine.sort(Comparator.comparingLong((JSONObject l) -> l.optLong("created_at")).reversed());
        JSONArray arr = new JSONArray();
        for (JSONObject l : mine) arr.put(letterJson(l));
        return new JSONObject().put("letters", arr).put("unread", unread(cid));
    }

    /** L2 POST /api/child/letters {title, content, stamp, replyTo?} → {message, letter}. */
    JSONObject send(Req r) throws Exception {
        String cid = r.me.optString("id");
        String title = r.body.optString("title", "").trim();
        String content = r.body.optString("content", "").trim();
        String stamp = r.body.optString("stamp", "").trim();
        if (content.isEmpty()) throw fail(400, "信里还没有写内容哦");
        if (title.isEmpty()) throw fail(400, "请给信起个标题");
        if (title.length() > MAX_TITLE) throw fail(400, "标题太长啦");
        if (content.length() > MAX_CONTENT) throw fail(400, "信太长啦，最多 " + MAX_CONTENT + " 字");
        if (store.where("parents", "family_id", r.me.optString("family_id")).isEmpty()) throw fail(400, "家里还没有家长账号，信寄不出去");
        String replyTo = r.body.optString("replyTo", "");
        JSONObject letter = new JSONObject().put("id", store.newId("L")).put("child_id", cid).put("sender_role", "child")
                .put("sender_name", r.me.optString("name")).put("stamp", stamp.isEmpty() ? "✉️" : stamp)
                .put("title", title).put("content", content).put("bonus_xp", 0).put("is_read", true)
                .put("created_at", store.now());
        if (!replyTo.isEmpty()) {
            JSONObject orig = store.byId("letters", replyTo);
            if (orig == null || !orig.optString("child_id").equals(cid)) throw fail(404, "要回复的信不存在");
            letter.put("reply_to", replyTo);
        }
        store.insert("letters", letter);
        return new JSONObject().put("message", replyTo.isEmpty() ? "信已寄出 📮" : "回信已寄出 📮").put("letter", letterJson(letter));
    }

    /**
     * L3 POST /api/child/letters/{id}/read → {letter, bonus_xp_awarded, unread}. Reading an unread
     * parent letter grants its bonus_xp to the child and its active pet; once read, it grants nothing.
     */
    JSONObject read(Req r) throws Exception {
        String cid = r.me.optString("id");
        JSONObject l = store.byId("letters", r.params[0]);
        if (l == null || !l.optString("child_id").equals(cid)) throw fail(404, "信不存在");
        int awarded = 0;
        if (l.optString("sender_role").equals("parent") && !l.optBoolean("is_read")) {
            awarded = Math.max(0, l.optInt("bonus_xp"));
            if (awarded > 0) store.addXp(r.me, awarded);
        }
        l.put("is_read", true);
        return new JSONObject().put("letter", letterJson(l)).put("bonus_xp_awarded", awarded).put("unread", unread(cid));
    }
}
