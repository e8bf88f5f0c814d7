/*
 * Turns server JSON for a member's health page into typed records, latest values per metric, BMI
 * info and trend series, and formats those numbers for display. A fixed spec table and two ordered
 * key lists define which metric types exist, and normalizeAllowedMetrics filters and reorders any
 * metric list against that order. parseOverview is the main entry: it hands each record and each
 * summary "latest" to parseRecord, hands each series to parseTrendArray, and substitutes defaults
 * for every missing section. formatValue builds display text from formatNum, and computeBmi
 * derives a BMI from weight and height. All state is static and set once when the class loads.
 */
package com.lanrarex.child;

import kotlin.math.MathKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HealthMeta {
    /**
     * Single shared instance; the constructor is private, so callers and the methods below all go
     * through INSTANCE.
     */
    public static final HealthMeta INSTANCE = new HealthMeta();
    /**
     * Metrics used when the server gives no allowed list; blood_pressure and blood_sugar are left
     * out of this default.
     */
    private static final List<String> DEFAULT_CHILD_METRICS = kotlin.collections.CollectionsKt.listOf(new String[]{"height", "weight", "temperature", "vision"});
    /**
     * Every recognised metric key, and the canonical order that normalizeAllowedMetrics applies to
     * its output, so a new metric must be added here to survive filtering.
     */
    private static final List<String> ALL_METRIC_KEYS = kotlin.collections.CollectionsKt.listOf(new String[]{"height", "weight", "temperature", "blood_pressure", "blood_sugar", "vision"});

    /**
     * Keyed by the same strings as ALL_METRIC_KEYS, which specFor relies on for lookups. Only
     * blood_pressure and vision fill the second label, hint and numeric pair; the other entries
     * pass empty text and zeros there. The last list in each entry holds the context tags shown for that
     * metric.
     */
    private static final Map<String, HealthMetricSpec> specs = kotlin.collections.MapsKt.mapOf(new kotlin.Pair("height", new HealthMetricSpec("height", "身高", "📏", "cm", "身高 (cm)", "如 132.5", 30.0d, 250.0d, false, "", "", 0.0d, 0.0d, false, kotlin.collections.CollectionsKt.listOf(new String[]{"晨起净高", "日常测量", "儿保/体检"}))), new kotlin.Pair("weight", new HealthMetricSpec("weight", "体重", "⚖️", "kg", "体重 (kg)", "如 28.4", 2.0d, 300.0d, false, "", "", 0.0d, 0.0d, false, kotlin.collections.CollectionsKt.listOf(new String[]{"晨起空腹", "日常测量", "睡前测量"}))), new kotlin.Pair("temperature", new HealthMetricSpec("temperature", "体温", "🌡️", "°C", "体温 (°C)", "如 36.6", 34.0d, 43.0d, false, "", "", 0.0d, 0.0d, false, kotlin.collections.CollectionsKt.listOf(new String[]{"耳温", "腋温", "额温", "口温"}))), new kotlin.Pair("blood_pressure", new HealthMetricSpec("blood_pressure", "血压", "💓", "mmHg", "收缩压/高压", "如 108", 40.0d, 280.0d, true, "舒张压/低压", "如 70", 25.0d, 200.0d, true, kotlin.collections.CollectionsKt.listOf(new String[]{"静息", "晨起", "睡前", "运动后"}))), new kotlin.Pair("blood_sugar", new HealthMetricSpec("blood_sugar", "血糖", "🩸", "mmol/L", "血糖 (mmol/L)", "如 5.2", 0.5d, 40.0d, false, "", "", 0.0d, 0.0d, false, kotlin.collections.CollectionsKt.listOf(new String[]{"空腹", "餐前", "餐后1小时", "餐后2小时", "睡前"}))), new kotlin.Pair("vision", new HealthMetricSpec("vision", "视力", "👀", "", "左眼视力", "如 5.0", -20.0d, 20.0d, true, "右眼视力", "如 5.0", -20.0d, 20.0d, false, kotlin.collections.CollectionsKt.listOf(new String[]{"5分制", "小数视力", "验光度数(D)"}))));

    private HealthMeta() {
    }

    public final List<String> getDEFAULT_CHILD_METRICS() {
        return DEFAULT_CHILD_METRICS;
    }

    public final List<String> getALL_METRIC_KEYS() {
        return ALL_METRIC_KEYS;
    }

    /**
     * Never returns a spec for the wrong key silently except on purpose: any key not in specs,
     * including a typo or a metric type added by the server, gets the height spec.
     */
    public final HealthMetricSpec specFor(String metricType) {
        Intrinsics.checkNotNullParameter(metricType, "metricType");
        HealthMetricSpec specOrDefault = specs.get(metricType);
        if (specOrDefault != null) {
            return specOrDefault;
        }
        // Unknown metric types fall back to the height spec.
        Intrinsics.checkNotNullParameter(specs, "<this>");
        Object obj = specs.get("height");
        // The throw below is reached only when the map has no "height" key at all.
        if (obj != null || specs.containsKey("height")) {
            return (HealthMetricSpec) obj;
        }
        throw new NoSuchElementException("Key height is missing in the map.");
    }

    /**
     * Empty input gives an empty list, not the defaults. Each item is passed through trim and
     * lowercased with Locale.ROOT, so the result does not depend on the device language. Items
     * that are not known keys are dropped, and the LinkedHashSet collapses duplicates.
     */
    public final List<String> normalizeAllowedMetrics(List<String> raw) {
        Intrinsics.checkNotNullParameter(raw, "raw");
        Set allowed = new LinkedHashSet();
        for (String item : raw) {
            String v = kotlin.text.StringsKt.trim(item).toString().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(v, "toLowerCase(...)");
            if (ALL_METRIC_KEYS.contains(v)) {
                allowed.add(v);
            }
        }
        // Keep the canonical key order.
        Iterable metricKeys = ALL_METRIC_KEYS;
        // Walking ALL_METRIC_KEYS instead of the set gives a fixed output order: input ["vision",
        // "height", "height", "pulse"] yields ["height", "vision"].
        Collection filtered = new ArrayList();
        for (Object key : metricKeys) {
            if (allowed.contains((String) key)) {
                filtered.add(key);
            }
        }
        return (List) filtered;
    }

    /**
     * A null array means "not sent" and yields the default child metrics, while an empty array
     * yields an empty list through normalizeAllowedMetrics.
     */
    public final List<String> parseMetricsArray(JSONArray arr) {
        if (arr == null) {
            return DEFAULT_CHILD_METRICS;
        }
        List<String> out = new ArrayList<>();
        int n = arr.length();
        for (int i = 0; i < n; i++) {
            // A null element becomes "", which the normalisation then drops as an unknown key.
            String optString = arr.optString(i, "");
            Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
            out.add(optString);
        }
        return normalizeAllowedMetrics(out);
    }

    /**
     * Every field has a default, so a sparse object still gives a full record: member_type
     * "child", metric_type "height", ref_level "normal", val1 0, measured_at 0, both booleans
     * false and empty strings elsewhere.
     */
    public final HealthRecordItem parseRecord(JSONObject o) {
        Intrinsics.checkNotNullParameter(o, "o");
        String optString = o.optString("id", "");
        Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
        String optString2 = o.optString("member_type", "child");
        Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
        String optString3 = o.optString("member_id", "");
        Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
        String optString4 = o.optString("metric_type", "height");
        Intrinsics.checkNotNullExpressionValue(optString4, "optString(...)");
        double optDouble = o.optDouble("val1", 0.0d);
        // isNull is true both for a missing key and for JSON null, so val2 and val3 stay null in
        // both cases. A present but non-numeric value goes to optDouble, which gives NaN rather
        // than null.
        Double valueOf = o.isNull("val2") ? null : Double.valueOf(o.optDouble("val2"));
        Double valueOf2 = o.isNull("val3") ? null : Double.valueOf(o.optDouble("val3"));
        String optString5 = o.optString("unit", "");
        Intrinsics.checkNotNullExpressionValue(optString5, "optString(...)");
        String optString6 = o.optString("context_tag", "");
        Intrinsics.checkNotNullExpressionValue(optString6, "optString(...)");
        String optString7 = o.optString("status_tag", "");
        Intrinsics.checkNotNullExpressionValue(optString7, "optString(...)");
        String optString8 = o.optString("measured_date", "");
        Intrinsics.checkNotNullExpressionValue(optString8, "optString(...)");
        String optString9 = o.optString("measured_time", "");
        Intrinsics.checkNotNullExpressionValue(optString9, "optString(...)");
        long optLong = o.optLong("measured_at", 0L);
        String optString10 = o.optString("note", "");
        Intrinsics.checkNotNullExpressionValue(optString10, "optString(...)");
        boolean optBoolean = o.optBoolean("has_photo", false);
        String optString11 = o.optString("photo_url", "");
        Intrinsics.checkNotNullExpressionValue(optString11, "optString(...)");
        String optString12 = o.optString("recorded_by_type", "");
        Intrinsics.checkNotNullExpressionValue(optString12, "optString(...)");
        String optString13 = o.optString("recorded_by_name", "");
        Intrinsics.checkNotNullExpressionValue(optString13, "optString(...)");
        String optString14 = o.optString("ref_level", "normal");
        Intrinsics.checkNotNullExpressionValue(optString14, "optString(...)");
        String optString15 = o.optString("ref_hint", "");
        Intrinsics.checkNotNullExpressionValue(optString15, "optString(...)");
        boolean optBoolean2 = o.optBoolean("can_modify", false);
        return new HealthRecordItem(optString, optString2, optString3, optString4, optDouble, valueOf, valueOf2, optString5, optString6, optString7, optString8, optString9, optLong, optString10, optBoolean, optString11, optString12, optString13, optString14, optString15, optBoolean2);
    }

    /**
     * Elements that are not JSON objects are skipped, so the result can be shorter than the array.
     */
    private final List<HealthTrendPoint> parseTrendArray(JSONArray arr) {
        if (arr == null) {
            return kotlin.collections.CollectionsKt.emptyList();
        }
        List<HealthTrendPoint> out = new ArrayList<>();
        int n = arr.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                // val2 follows the same null rule as in parseRecord, and a point keeps only date,
                // time, timestamp, val1, val2 and context tag.
                out.add(new HealthTrendPoint(o.optString("measured_date", ""), o.optString("measured_time", ""), o.optLong("measured_at", 0L), o.optDouble("val1", 0.0d), o.isNull("val2") ? null : Double.valueOf(o.optDouble("val2")), o.optString("context_tag", "")));
            }
        }
        return out;
    }

    /**
     * With null data the result has the default metrics, range "30d", no BMI and the empty
     * collections used below.
     */
    public final HealthOverviewData parseOverview(JSONObject data) {
        List<String> allowedMetrics;
        if (data == null) {
            List<String> defaultChildMetrics = DEFAULT_CHILD_METRICS;
            return new HealthOverviewData(defaultChildMetrics, "30d", kotlin.collections.CollectionsKt.emptyList(), kotlin.collections.MapsKt.emptyMap(), (HealthBmiInfo) null, kotlin.collections.MapsKt.emptyMap(), kotlin.collections.CollectionsKt.emptyList());
        }
        JSONObject selObj = data.optJSONObject("selected_member");
        // The allowed list is parsed only if the key exists; a key whose value is not an array
        // gives null from optJSONArray and so falls back to the defaults inside parseMetricsArray.
        if (selObj != null && selObj.has("allowed_metrics")) {
            allowedMetrics = parseMetricsArray(selObj.optJSONArray("allowed_metrics"));
        } else {
            allowedMetrics = DEFAULT_CHILD_METRICS;
        }
        List list = new ArrayList();
        JSONArray optJSONArray = data.optJSONArray("records");
        if (optJSONArray == null) {
            optJSONArray = new JSONArray();
        }
        JSONArray recordsArr = optJSONArray;
        int n = recordsArr.length();
        for (int i = 0; i < n; i++) {
            JSONObject recordObj = recordsArr.optJSONObject(i);
            if (recordObj != null) {
                CharSequence recordId = recordObj.optString("id", "");
                Intrinsics.checkNotNullExpressionValue(recordId, "optString(...)");
                int idLength = recordId.length();
                // Records with a missing or empty id are dropped here, even though parseRecord
                // itself would accept them.
                if (idLength > 0) {
                    list.add(INSTANCE.parseRecord(recordObj));
                }
            }
        }
        List records = list;
        Map metricsLatest = new LinkedHashMap();
        JSONObject summary = data.optJSONObject("summary");
        if (summary != null) {
            Iterator<String> summaryKeys = summary.keys();
            while (summaryKeys.hasNext()) {
                String metricType = summaryKeys.next();
                JSONObject ml = summary.optJSONObject(metricType);
                // Summary entries whose value is not an object are skipped and get no entry in
                // metricsLatest.
                if (ml == null) {
                    continue;
                } else {
                    JSONObject latestObj = ml.optJSONObject("latest");
                    Intrinsics.checkNotNull(metricType);
                    // A metric can have a summary entry with no latest record; it is stored with a
                    // null record instead of being left out.
                    HealthRecordItem parseRecord = latestObj != null ? INSTANCE.parseRecord(latestObj) : null;
                    Number valueOf = ml.isNull("delta_val1") ? null : Double.valueOf(ml.optDouble("delta_val1"));
                    metricsLatest.put(metricType, new HealthMetricLatest(metricType, parseRecord, (Double) valueOf));
                }
            }
        }
        HealthBmiInfo healthBmiInfo = null;
        JSONObject bmiObj = data.optJSONObject("bmi");
        if (bmiObj != null) {
            double bmi = bmiObj.optDouble("bmi", 0.0d);
            // BMI info is built only for a positive value; a missing, zero or non-numeric bmi
            // leaves it null, whatever height and weight were sent.
            if (bmi > 0.0d) {
                double optDouble = bmiObj.optDouble("height_cm", 0.0d);
                double optDouble2 = bmiObj.optDouble("weight_kg", 0.0d);
                String optString = bmiObj.optString("height_date", "");
                Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
                String optString2 = bmiObj.optString("weight_date", "");
                Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
                String optString3 = bmiObj.optString("category", "");
                Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
                String optString4 = bmiObj.optString("reference_tip", "");
                Intrinsics.checkNotNullExpressionValue(optString4, "optString(...)");
                healthBmiInfo = new HealthBmiInfo(bmi, optDouble, optDouble2, optString, optString2, optString3, optString4);
            }
        }
        HealthBmiInfo bmi2 = healthBmiInfo;
        Map seriesMap = new LinkedHashMap();
        JSONObject seriesObj = data.optJSONObject("series");
        if (seriesObj != null) {
            Iterator<String> seriesKeys = seriesObj.keys();
            while (seriesKeys.hasNext()) {
                String metricType2 = seriesKeys.next();
                Intrinsics.checkNotNull(metricType2);
                JSONArray arr = seriesObj.optJSONArray(metricType2);
                // Every key gets an entry: a value that is not an array reaches parseTrendArray as
                // null and is stored as that method's empty result.
                seriesMap.put(metricType2, INSTANCE.parseTrendArray(arr));
            }
        }
        List<HealthTrendPoint> bmiSeries = parseTrendArray(data.optJSONArray("bmi_series"));
        String optString5 = data.optString("range", "30d");
        Intrinsics.checkNotNullExpressionValue(optString5, "optString(...)");
        return new HealthOverviewData(allowedMetrics, optString5, records, metricsLatest, bmi2, seriesMap, bmiSeries);
    }

    /**
     * The input is scaled by 100 and handed to roundToLong, and the result is divided by 100 again. A
     * result with no fractional part is printed through an int cast, so 36.0 becomes "36"; any
     * other result goes through trimEnd, first with '0' and then with '.'.
     */
    public final String formatNum(double v) {
        double n = MathKt.roundToLong(v * 100.0d) / 100.0d;
        if (n % 1.0d == 0.0d) {
            return String.valueOf((int) n);
        }
        return kotlin.text.StringsKt.trimEnd(kotlin.text.StringsKt.trimEnd(String.valueOf(n), '0'), '.');
    }

    public final String formatValue(HealthRecordItem rec) {
        String str;
        Intrinsics.checkNotNullParameter(rec, "rec");
        // Blood pressure is shown as "<val1>/<val2> <unit>", with "-" in place of a missing
        // diastolic value.
        if (Intrinsics.areEqual(rec.getMetricType(), "blood_pressure")) {
            String formatNum = INSTANCE.formatNum(rec.getVal1());
            Double val2 = rec.getVal2();
            if (val2 != null) {
                double d = val2.doubleValue();
                String num = INSTANCE.formatNum(d);
                if (num != null) {
                    str = num;
                } else {
                    str = "-";
                }
            } else {
                str = "-";
            }
            String result = kotlin.text.StringsKt.trim(formatNum + "/" + str + " " + rec.getUnit()).toString();
            // val3 is appended with the heart-rate label only when it is present and positive, so
            // zero and negative readings are never shown.
            if (rec.getVal3() != null && ((Number) rec.getVal3()).doubleValue() > 0.0d) {
                result = result + " · 心率 " + INSTANCE.formatNum(((Number) rec.getVal3()).doubleValue());
            }
            return result;
        } else if (Intrinsics.areEqual(rec.getMetricType(), "vision")) {
            String formatNum2 = INSTANCE.formatNum(rec.getVal1());
            Double val22 = rec.getVal2();
            String str2 = "-";
            if (val22 != null) {
                double d2 = val22.doubleValue();
                String num2 = INSTANCE.formatNum(d2);
                if (num2 != null) {
                    str2 = num2;
                }
            }
            return "左 " + formatNum2 + " / 右 " + str2;
        } else if (!(rec.getUnit().length() > 0)) {
            return INSTANCE.formatNum(rec.getVal1());
        } else {
            return INSTANCE.formatNum(rec.getVal1()) + " " + rec.getUnit();
        }
    }

    /**
     * Returns null instead of dividing when either input is zero or negative. Height is turned
     * into metres before squaring: 28.4 kg at 132.5 cm gives m = 1.325, m squared 1.755625, a
     * ratio of about 16.18, and about 161.77 after scaling by 10, which goes to roundToLong and is then
     * divided by 10.
     */
    public final Double computeBmi(double weightKg, double heightCm) {
        if (weightKg <= 0.0d || heightCm <= 0.0d) {
            return null;
        }
        double m = heightCm / 100.0d;
        return Double.valueOf(MathKt.roundToLong((weightKg / (m * m)) * 10.0d) / 10.0d);
    }
}
