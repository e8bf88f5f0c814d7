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
        HealthMetricSpec heightSpec = specs.get("height");
        // The throw below is reached only when the map has no "height" key at all.
        if (heightSpec != null || specs.containsKey("height")) {
            return heightSpec;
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
        // Walking ALL_METRIC_KEYS instead of the set gives a fixed output order: input ["vision",
        // "height", "height", "pulse"] yields ["height", "vision"].
        Collection filtered = new ArrayList();
        for (Object key : ALL_METRIC_KEYS) {
            if (allowed.contains(key)) {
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
            String key = arr.optString(i, "");
            Intrinsics.checkNotNullExpressionValue(key, "optString(...)");
            out.add(key);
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
        String id = o.optString("id", "");
        Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
        String memberType = o.optString("member_type", "child");
        Intrinsics.checkNotNullExpressionValue(memberType, "optString(...)");
        String memberId = o.optString("member_id", "");
        Intrinsics.checkNotNullExpressionValue(memberId, "optString(...)");
        String metricType = o.optString("metric_type", "height");
        Intrinsics.checkNotNullExpressionValue(metricType, "optString(...)");
        double val1 = o.optDouble("val1", 0.0d);
        // isNull is true both for a missing key and for JSON null, so val2 and val3 stay null in
        // both cases. A present but non-numeric value goes to optDouble, which gives NaN rather
        // than null.
        Double val2 = o.isNull("val2") ? null : Double.valueOf(o.optDouble("val2"));
        Double val3 = o.isNull("val3") ? null : Double.valueOf(o.optDouble("val3"));
        String unit = o.optString("unit", "");
        Intrinsics.checkNotNullExpressionValue(unit, "optString(...)");
        String contextTag = o.optString("context_tag", "");
        Intrinsics.checkNotNullExpressionValue(contextTag, "optString(...)");
        String statusTag = o.optString("status_tag", "");
        Intrinsics.checkNotNullExpressionValue(statusTag, "optString(...)");
        String measuredDate = o.optString("measured_date", "");
        Intrinsics.checkNotNullExpressionValue(measuredDate, "optString(...)");
        String measuredTime = o.optString("measured_time", "");
        Intrinsics.checkNotNullExpressionValue(measuredTime, "optString(...)");
        long measuredAt = o.optLong("measured_at", 0L);
        String note = o.optString("note", "");
        Intrinsics.checkNotNullExpressionValue(note, "optString(...)");
        boolean hasPhoto = o.optBoolean("has_photo", false);
        String photoUrl = o.optString("photo_url", "");
        Intrinsics.checkNotNullExpressionValue(photoUrl, "optString(...)");
        String recordedByType = o.optString("recorded_by_type", "");
        Intrinsics.checkNotNullExpressionValue(recordedByType, "optString(...)");
        String recordedByName = o.optString("recorded_by_name", "");
        Intrinsics.checkNotNullExpressionValue(recordedByName, "optString(...)");
        String refLevel = o.optString("ref_level", "normal");
        Intrinsics.checkNotNullExpressionValue(refLevel, "optString(...)");
        String refHint = o.optString("ref_hint", "");
        Intrinsics.checkNotNullExpressionValue(refHint, "optString(...)");
        boolean canModify = o.optBoolean("can_modify", false);
        return new HealthRecordItem(id, memberType, memberId, metricType, val1, val2, val3, unit, contextTag, statusTag, measuredDate, measuredTime, measuredAt, note, hasPhoto, photoUrl, recordedByType, recordedByName, refLevel, refHint, canModify);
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
            return new HealthOverviewData(DEFAULT_CHILD_METRICS, "30d", kotlin.collections.CollectionsKt.emptyList(), kotlin.collections.MapsKt.emptyMap(), null, kotlin.collections.MapsKt.emptyMap(), kotlin.collections.CollectionsKt.emptyList());
        }
        JSONObject selObj = data.optJSONObject("selected_member");
        // The allowed list is parsed only if the key exists; a key whose value is not an array
        // gives null from optJSONArray and so falls back to the defaults inside parseMetricsArray.
        if (selObj != null && selObj.has("allowed_metrics")) {
            allowedMetrics = parseMetricsArray(selObj.optJSONArray("allowed_metrics"));
        } else {
            allowedMetrics = DEFAULT_CHILD_METRICS;
        }
        List records = new ArrayList();
        JSONArray recordsArr = data.optJSONArray("records");
        if (recordsArr == null) {
            recordsArr = new JSONArray();
        }
        int n = recordsArr.length();
        for (int i = 0; i < n; i++) {
            JSONObject recordObj = recordsArr.optJSONObject(i);
            if (recordObj != null) {
                CharSequence recordId = recordObj.optString("id", "");
                Intrinsics.checkNotNullExpressionValue(recordId, "optString(...)");
                // Records with a missing or empty id are dropped here, even though parseRecord
                // itself would accept them.
                if (recordId.length() > 0) {
                    records.add(INSTANCE.parseRecord(recordObj));
                }
            }
        }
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
                    HealthRecordItem latest = latestObj != null ? INSTANCE.parseRecord(latestObj) : null;
                    Double deltaVal1 = ml.isNull("delta_val1") ? null : Double.valueOf(ml.optDouble("delta_val1"));
                    metricsLatest.put(metricType, new HealthMetricLatest(metricType, latest, deltaVal1));
                }
            }
        }
        HealthBmiInfo bmiInfo = null;
        JSONObject bmiObj = data.optJSONObject("bmi");
        if (bmiObj != null) {
            double bmi = bmiObj.optDouble("bmi", 0.0d);
            // BMI info is built only for a positive value; a missing, zero or non-numeric bmi
            // leaves it null, whatever height and weight were sent.
            if (bmi > 0.0d) {
                double heightCm = bmiObj.optDouble("height_cm", 0.0d);
                double weightKg = bmiObj.optDouble("weight_kg", 0.0d);
                String heightDate = bmiObj.optString("height_date", "");
                Intrinsics.checkNotNullExpressionValue(heightDate, "optString(...)");
                String weightDate = bmiObj.optString("weight_date", "");
                Intrinsics.checkNotNullExpressionValue(weightDate, "optString(...)");
                String category = bmiObj.optString("category", "");
                Intrinsics.checkNotNullExpressionValue(category, "optString(...)");
                String referenceTip = bmiObj.optString("reference_tip", "");
                Intrinsics.checkNotNullExpressionValue(referenceTip, "optString(...)");
                bmiInfo = new HealthBmiInfo(bmi, heightCm, weightKg, heightDate, weightDate, category, referenceTip);
            }
        }
        Map seriesMap = new LinkedHashMap();
        JSONObject seriesObj = data.optJSONObject("series");
        if (seriesObj != null) {
            Iterator<String> seriesKeys = seriesObj.keys();
            while (seriesKeys.hasNext()) {
                String metricType = seriesKeys.next();
                Intrinsics.checkNotNull(metricType);
                JSONArray arr = seriesObj.optJSONArray(metricType);
                // Every key gets an entry: a value that is not an array reaches parseTrendArray as
                // null and is stored as that method's empty result.
                seriesMap.put(metricType, INSTANCE.parseTrendArray(arr));
            }
        }
        List<HealthTrendPoint> bmiSeries = parseTrendArray(data.optJSONArray("bmi_series"));
        String rangeKey = data.optString("range", "30d");
        Intrinsics.checkNotNullExpressionValue(rangeKey, "optString(...)");
        return new HealthOverviewData(allowedMetrics, rangeKey, records, metricsLatest, bmiInfo, seriesMap, bmiSeries);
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
        String val2Text;
        Intrinsics.checkNotNullParameter(rec, "rec");
        // Blood pressure is shown as "<val1>/<val2> <unit>", with "-" in place of a missing
        // diastolic value.
        if (Intrinsics.areEqual(rec.getMetricType(), "blood_pressure")) {
            String val1Text = INSTANCE.formatNum(rec.getVal1());
            Double val2 = rec.getVal2();
            if (val2 != null) {
                double val2Value = val2.doubleValue();
                String val2Formatted = INSTANCE.formatNum(val2Value);
                if (val2Formatted != null) {
                    val2Text = val2Formatted;
                } else {
                    val2Text = "-";
                }
            } else {
                val2Text = "-";
            }
            String result = kotlin.text.StringsKt.trim(val1Text + "/" + val2Text + " " + rec.getUnit()).toString();
            // val3 is appended with the heart-rate label only when it is present and positive, so
            // zero and negative readings are never shown.
            if (rec.getVal3() != null && rec.getVal3().doubleValue() > 0.0d) {
                result = result + " · 心率 " + INSTANCE.formatNum(rec.getVal3().doubleValue());
            }
            return result;
        } else if (Intrinsics.areEqual(rec.getMetricType(), "vision")) {
            String leftText = INSTANCE.formatNum(rec.getVal1());
            Double val2 = rec.getVal2();
            String rightText = "-";
            if (val2 != null) {
                double rightValue = val2.doubleValue();
                String rightFormatted = INSTANCE.formatNum(rightValue);
                if (rightFormatted != null) {
                    rightText = rightFormatted;
                }
            }
            return "左 " + leftText + " / 右 " + rightText;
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
