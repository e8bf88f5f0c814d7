// Stand-in for the app's backend server, for local runs and tests: the child's weekly timetable,
// read and saved by TimetableActivity (TimetableMeta.parseEntries / toPutPayload).
package stubserver;

import static stubserver.StubServer.fail;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

final class TimetableApi {
    private final Store store;

    TimetableApi(Store store) {
        this.store = store;
    }

    /** GET /api/child/timetable → {entries:[{id, weekday, slot_order, time_range, subject, note}]}, by weekday then slot. */
    JSONObject list(Req r) throws Exception {
        String cid = r.me.optString("id");
        List<JSONObject> rows = store.where("timetable", "child_id", cid);
        rows.sort(Comparator.comparingInt((JSONObject e) -> e.optInt("weekday")).thenComparingInt(e -> e.optInt("slot_order")));
        JSONArray out = new JSONArray();
        for (JSONObject e : rows) out.put(ChildApi.copy(e, "child_id", "created_at"));
        return new JSONObject().put("entries", out);
    }

    /**
     * PUT /api/child/timetable {weekday?, entries:[{weekday, slot_order, time_range, subject, note}]}:
     * with weekday 1..7, that day's entries are replaced (every entry must be of that day); without
     * it, the whole week is. Each entry needs a weekday in 1..7 and a non-blank subject. Replies
     * like GET.
     */
    JSONObject save(Req r) throws Exception {
        String cid = r.me.optString("id");
        boolean oneDay = r.body.has("weekday");
        int day = r.body.optInt("weekday", 0);
        if (oneDay && (day < 1 || day > 7)) throw fail(400, "星期不对");
        JSONArray in = r.body.optJSONArray("entries");
        if (in == null) throw fail(400, "缺少课程列表");
        for (int i = 0; i < in.length(); i++) {
            JSONObject e = in.optJSONObject(i);
            if (e == null) throw fail(400, "课程格式不对");
            int wd = e.optInt("weekday", 0);
            if (wd < 1 || wd > 7 || (oneDay && wd != day)) throw fail(400, "星期不对");
            if (e.optString("subject", "").trim().isEmpty()) throw fail(400, "科目不能为空");
        }
        store.table("timetable").removeIf(e -> e.optString("child_id").equals(cid) && (!oneDay || e.optInt("weekday") == day));
        for (int i = 0; i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            store.insert("timetable", new JSONObject().put("id", store.newId("tt")).put("child_id", cid)
                    .put("weekday", e.getInt("weekday")).put("slot_order", e.optInt("slot_order", i + 1))
                    .put("time_range", e.optString("time_range", "").trim()).put("subject", e.optString("subject").trim())
                    .put("note", e.optString("note", "").trim()));
        }
        return list(r);
    }
}
