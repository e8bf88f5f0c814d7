// Stand-in for the app's backend server, for local runs and tests: the child's health records
// (H1-H4), read by HealthActivity through HealthMeta.parseOverview.
package stubserver;

import static stubserver.StubServer.fail;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import stubserver.StubServer.Req;

final class HealthApi {
    /** The metric keys HealthMeta knows, in its order. */
    private static final List<String> METRICS = List.of("height", "weight", "temperature", "blood_pressure", "blood_sugar", "vision");
    private static final Set<String> TWO_VALUES = Set.of("blood_pressure", "vision");
    private final Store store;

    HealthApi(Store store) {
        this.store = store;
    }

    private static String when(JSONObject r) {
        return r.optString("measured_date") + " " + r.optString("measured_time");
    }

    /** The child's records of one metric (all when null) measured on or after {@code from}, oldest first. */
    private List<JSONObject> records(String childId, String metric, String from) {
        List<JSONObject> out = store.where("health_records", r -> r.optString("member_type").equals("child")
                && r.optString("member_id").equals(childId) && (metric == null || r.optString("metric_type").equals(metric))
                && r.optString("measured_date").compareTo(from) >= 0);
        out.sort(Comparator.comparing(HealthApi::when));
        return out;
    }

    /** A record as the app reads it; the child may change only what it recorded itself. */
    private static JSONObject recordJson(JSONObject r, String childId) throws Exception {
        return ChildApi.copy(r).put("can_modify", r.optString("recorded_by_type").equals("child")
                && r.optString("recorded_by_id").equals(childId));
    }

    private static JSONObject point(JSONObject r, double val1) throws Exception {
        return new JSONObject().put("measured_date", r.optString("measured_date")).put("measured_time", r.optString("measured_time"))
                .put("measured_at", r.optLong("measured_at")).put("val1", val1).put("val2", r.opt("val2"))
                .put("context_tag", r.optString("context_tag"));
    }

    private static double bmi(double kg, double cm) {
        double m = cm / 100.0;
        return Math.round(kg / (m * m) * 10.0) / 10.0;
    }

    private static String bmiCategory(double bmi) {
        return bmi < 18.5 ? "偏瘦" : bmi < 24 ? "正常" : bmi < 28 ? "偏胖" : "肥胖";
    }

    /**
     * H1 GET /api/child/health?range=Nd (default 30d) → {range, selected_member:{member_type,
     * member_id, name, allowed_metrics?}, records:[R] newest first, summary:{metric:{latest:R,
     * delta_val1}}, bmi?, series:{metric:[P]}, bmi_series:[P]}. records and series cover the range;
     * summary and bmi use the latest records of all time. allowed_metrics is the child's
     * health_metrics, left out when the child has none set.
     */
    JSONObject overview(Req r) throws Exception {
        String cid = r.me.optString("id");
        String range = r.q("range", "30d");
        if (!range.matches("\\d{1,4}d")) throw fail(400, "时间范围不对");
        String from = LocalDate.parse(Store.today()).minusDays(Integer.parseInt(range.substring(0, range.length() - 1))).toString();
        JSONObject member = new JSONObject().put("member_type", "child").put("member_id", cid).put("name", r.me.optString("name"));
        if (r.me.has("health_metrics")) member.put("allowed_metrics", r.me.getJSONArray("health_metrics"));

        JSONArray recs = new JSONArray();
        List<JSONObject> inRange = records(cid, null, from);
        for (int i = inRange.size() - 1; i >= 0; i--) recs.put(recordJson(inRange.get(i), cid));

        JSONObject summary = new JSONObject(), series = new JSONObject();
        for (String m : METRICS) {
            List<JSONObject> all = records(cid, m, "");
            if (all.isEmpty()) continue;
            JSONObject latest = all.get(all.size() - 1);
            Object delta = all.size() < 2 ? JSONObject.NULL
                    : Math.round((latest.optDouble("val1") - all.get(all.size() - 2).optDouble("val1")) * 100.0) / 100.0;
            summary.put(m, new JSONObject().put("latest", recordJson(latest, cid)).put("delta_val1", delta));
            JSONArray pts = new JSONArray();
            for (JSONObject p : records(cid, m, from)) pts.put(point(p, p.optDouble("val1")));
            series.put(m, pts);
        }

        JSONObject out = new JSONObject().put("range", range).put("selected_member", member).put("records", recs)
                .put("summary", summary).put("series", series);
        List<JSONObject> heights = records(cid, "height", "");
        List<JSONObject> weights = records(cid, "weight", "");
        if (!heights.isEmpty() && !weights.isEmpty()) {
            JSONObject h = heights.get(heights.size() - 1), w = weights.get(weights.size() - 1);
            double b = bmi(w.optDouble("val1"), h.optDouble("val1"));
            out.put("bmi", new JSONObject().put("bmi", b).put("height_cm", h.optDouble("val1")).put("weight_kg", w.optDouble("val1"))
                    .put("height_date", h.optString("measured_date")).put("weight_date", w.optString("measured_date"))
                    .put("category", bmiCategory(b)).put("reference_tip", "儿童的 BMI 要结合年龄和性别，对照生长曲线来看"));
        }
        // One BMI point per weight in range, with the last height measured up to that time.
        JSONArray bmiSeries = new JSONArray();
        for (JSONObject w : records(cid, "weight", from)) {
            JSONObject h = null;
            for (JSONObject c : heights) if (when(c).compareTo(when(w)) <= 0) h = c;
            if (h != null) bmiSeries.put(point(w, bmi(w.optDouble("val1"), h.optDouble("val1"))));
        }
        return out.put("bmi_series", bmiSeries);
    }

    /** Reads and checks {metricType, val1, val2?, val3?, unit, contextTag, measuredDate, measuredTime, note} into rec. */
    private static JSONObject fill(JSONObject rec, JSONObject body) throws Exception {
        String metric = body.optString("metricType", "");
        if (!METRICS.contains(metric)) throw fail(400, "不认识的测量项目");
        if (!(body.opt("val1") instanceof Number)) throw fail(400, "请填写测量数值");
        if (TWO_VALUES.contains(metric) && !(body.opt("val2") instanceof Number)) throw fail(400, "请填写第二个数值");
        String date = body.optString("measuredDate", ""), time = body.optString("measuredTime", "");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || !time.matches("\\d{2}:\\d{2}")) throw fail(400, "测量时间不对");
        long at = LocalDateTime.parse(date + "T" + time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        if (at > System.currentTimeMillis() + 60_000) throw fail(400, "测量时间不能在将来");
        return rec.put("metric_type", metric).put("val1", body.getDouble("val1"))
                .put("val2", body.opt("val2") instanceof Number ? body.get("val2") : JSONObject.NULL)
                .put("val3", body.opt("val3") instanceof Number ? body.get("val3") : JSONObject.NULL)
                .put("unit", body.optString("unit", "")).put("context_tag", body.optString("contextTag", ""))
                .put("measured_date", date).put("measured_time", time).put("measured_at", at)
                .put("note", body.optString("note", "").trim());
    }

    /** H2 POST /api/child/health/records → {message, record}. */
    JSONObject add(Req r) throws Exception {
        String cid = r.me.optString("id");
        JSONObject rec = fill(new JSONObject().put("id", store.newId("h")).put("member_type", "child").put("member_id", cid)
                .put("recorded_by_type", "child").put("recorded_by_id", cid).put("recorded_by_name", r.me.optString("name")), r.body);
        store.insert("health_records", rec);
        return new JSONObject().put("message", "记录好啦").put("record", recordJson(rec, cid));
    }

    private JSONObject own(Req r) throws Exception {
        String cid = r.me.optString("id");
        JSONObject rec = store.byId("health_records", r.params[0]);
        if (rec == null || !rec.optString("member_id").equals(cid)) throw fail(404, "记录不存在");
        if (!recordJson(rec, cid).optBoolean("can_modify")) throw fail(403, "这条记录是家长记的，不能修改");
        return rec;
    }

    /** H3 PUT /api/child/health/records/{id} → {message, record}; only records the child made. */
    JSONObject update(Req r) throws Exception {
        JSONObject rec = own(r);
        fill(rec, r.body);
        return new JSONObject().put("message", "已修改").put("record", recordJson(rec, r.me.optString("id")));
    }

    /** H4 DELETE /api/child/health/records/{id} → {ok}; only records the child made. */
    JSONObject delete(Req r) throws Exception {
        store.table("health_records").remove(own(r));
        return new JSONObject().put("ok", true);
    }
}
