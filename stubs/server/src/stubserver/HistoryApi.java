// Stand-in for the app's backend server, for local runs and tests: the child's check-in history
// for a date range, read by CheckinHistoryActivity.
package stubserver;

import static stubserver.StubServer.fail;

import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

final class HistoryApi {
    private final Store store;

    HistoryApi(Store store) {
        this.store = store;
    }

    /**
     * GET /api/child/checkin-history?from=yyyy-MM-dd&to=yyyy-MM-dd → {from, to, logs:[L]}: the
     * child's stored check-in and photo logs with from ≤ checkin_date ≤ to, newest first, in the
     * shape of the state's logs (log_type defaults to "checkin").
     */
    JSONObject history(Req r) throws Exception {
        String from = r.q("from", ""), to = r.q("to", "");
        if (!from.matches("\\d{4}-\\d{2}-\\d{2}") || !to.matches("\\d{4}-\\d{2}-\\d{2}") || from.compareTo(to) > 0)
            throw fail(400, "日期范围不对");
        String cid = r.me.optString("id");
        List<JSONObject> logs = store.where("logs", l -> l.optString("child_id").equals(cid)
                && l.optString("checkin_date").compareTo(from) >= 0 && l.optString("checkin_date").compareTo(to) <= 0);
        logs.sort(Comparator.comparingLong((JSONObject l) -> l.optLong("created_at")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject l : logs) {
            JSONObject o = ChildApi.copy(l, "child_id", "photo_color");
            if (!o.has("log_type")) o.put("log_type", "checkin");
            out.put(o);
        }
        return new JSONObject().put("from", from).put("to", to).put("logs", out);
    }
}
