/*
 * Exercises the shared HealthMeta object on small inputs built in the tests. It checks that
 * parseOverview turns a server-style overview JSON into HealthOverviewData, filtering it and
 * falling back to defaults, and that formatNum and formatValue render readings as display text. It
 * also checks computeBmi and the input bounds that specFor gives each metric type. Every test only
 * reads from the object and passes its own input, so the tests share no state and can run in any
 * order. The JSON is built with org.json's JSONObject, and RobolectricTestRunner supplies a
 * working version of it.
 */
package com.lanrarex.child

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthMetaTest {

    /**
     * One instance is used by every test; nothing here changes it, so test order does not matter.
     */
    private val health = HealthMeta.INSTANCE

    /**
     * Fixes every field that formatValue does not read to constant values: id "h", member
     * "child"/"c1", the date, the time and a measuredAt of 0. Only the metric, the three values
     * and the unit vary between calls.
     */
    private fun record(metric: String, val1: Double, val2: Double? = null, val3: Double? = null, unit: String = "") =
        HealthRecordItem("h", "child", "c1", metric, val1, val2, val3, unit, "", "", "2025-05-10", "07:30", 0L)

    @Test
    fun parsesOverview() {
        // The input mixes valid entries with awkward ones on purpose: a padded and capitalised
        // metric, a duplicate, an unknown metric, a null, records without a usable id, a
        // non-object record, a non-object summary entry and a non-array series.
        val o = health.parseOverview(JSONObject("""
            {"selected_member": {"member_type": "child", "member_id": "c1",
                                 "allowed_metrics": ["vision", " Weight", "height", "height", "pulse", null]},
             "range": "90d",
             "records": [
               {"id": "h2", "metric_type": "weight", "val1": 26.2, "unit": "kg", "context_tag": "晨起空腹",
                "measured_date": "2025-04-30", "measured_time": "07:35", "measured_at": 1746000000000,
                "recorded_by_type": "parent", "recorded_by_name": "妈妈", "can_modify": true},
               {"id": "", "metric_type": "height", "val1": 128.5},
               {"metric_type": "height", "val1": 128.0},
               {"id": "h3", "metric_type": "blood_pressure", "val1": 108, "val2": 70, "val3": null},
               "h4"
             ],
             "summary": {
               "weight": {"latest": {"id": "h2", "metric_type": "weight", "val1": 26.2, "unit": "kg"}, "delta_val1": -0.3},
               "height": {"delta_val1": null},
               "vision": 5.0
             },
             "bmi": {"bmi": 15.9, "height_cm": 128.5, "weight_kg": 26.2, "height_date": "2025-04-30",
                     "weight_date": "2025-04-30", "category": "正常", "reference_tip": "继续保持"},
             "series": {"weight": [{"measured_date": "2025-04-01", "val1": 25.9}, {"measured_date": "2025-04-30", "val1": 26.2, "val2": null}, 7],
                        "height": "none"},
             "bmi_series": [{"measured_date": "2025-04-30", "measured_time": "07:35", "val1": 15.9, "context_tag": "晨起"}]}
        """))

        // Worked case: the input ["vision", " Weight", "height", "height", "pulse", null] gives
        // [height, weight, vision]. The names are trimmed and lower-cased, the duplicate, the null
        // and "pulse" are dropped, and what remains comes out in the defaults order (height,
        // weight, temperature, vision), not in input order.
        assertEquals(listOf("height", "weight", "vision"), o.allowedMetrics)
        assertEquals("90d", o.rangeKey)

        // The record with an empty id and the one without an id are dropped; so is the non-object.
        assertEquals(listOf("h2", "h3"), o.records.map { it.id })
        val w = o.records[0]
        // refLevel is not in the record JSON, so the expected "normal" comes from the parser
        // itself.
        assertEquals(listOf("child", "weight", "kg", "晨起空腹", "妈妈", "normal"),
            listOf(w.memberType, w.metricType, w.unit, w.contextTag, w.recordedByName, w.refLevel))
        assertEquals(26.2, w.val1, 0.0)
        assertEquals(1746000000000L, w.measuredAt)
        assertEquals(true, w.canModify)
        // val2 is absent from the weight record, so it parses to null and not 0.
        assertNull(w.val2)
        // The integer 70 from JSON reads back as 70.0, and val3, which is an explicit JSON null,
        // stays null.
        assertEquals(70.0, o.records[1].val2!!, 0.0)
        assertNull(o.records[1].val3)

        // The "vision" entry is a bare number rather than an object, so it gets no summary entry.
        assertEquals(listOf("weight", "height"), o.summary.keys.toList())
        assertEquals("h2", o.summary["weight"]!!.latest!!.id)
        assertEquals(-0.3, o.summary["weight"]!!.deltaVal1!!, 1e-9)
        // An entry with no latest record and a null delta still appears, with both fields null.
        assertEquals(HealthMetricLatest("height", null, null), o.summary["height"])

        assertEquals(HealthBmiInfo(15.9, 128.5, 26.2, "2025-04-30", "2025-04-30", "正常", "继续保持"), o.bmi)

        // The "height" series is the string "none", not an array, yet its key is kept with an
        // empty list; the non-object 7 inside the weight array is skipped.
        assertEquals(listOf("weight", "height"), o.series.keys.toList())
        assertEquals(listOf(25.9, 26.2), o.series["weight"]!!.map { it.val1 })
        assertNull(o.series["weight"]!![1].val2)
        assertEquals(emptyList<HealthTrendPoint>(), o.series["height"])
        // The BMI point has no measured_at, so measuredAt defaults to 0L; its val2 is absent and
        // becomes null.
        assertEquals(listOf(HealthTrendPoint("2025-04-30", "07:35", 0L, 15.9, null, "晨起")), o.bmiSeries)
    }

    @Test
    fun overviewDefaults() {
        val defaults = listOf("height", "weight", "temperature", "vision")
        val none = health.parseOverview(null)
        // A null JSON yields the defaults list, range "30d", empty records, summary and series,
        // and a null bmi.
        assertEquals(HealthOverviewData(defaults, "30d", emptyList(), emptyMap(), null, emptyMap(), emptyList()), none)

        // Absent allowed list or one that is not an array: defaults. An empty array: nothing allowed.
        assertEquals(defaults, health.parseOverview(JSONObject("""{"selected_member": {}}""")).allowedMetrics)
        assertEquals(defaults, health.parseOverview(JSONObject("""{"selected_member": {"allowed_metrics": "all"}}""")).allowedMetrics)
        assertEquals(emptyList<String>(), health.parseOverview(JSONObject("""{"selected_member": {"allowed_metrics": []}}""")).allowedMetrics)

        // A BMI that is not positive gives no BMI info.
        assertNull(health.parseOverview(JSONObject("""{"bmi": {"bmi": 0, "height_cm": 128.5}}""")).bmi)
        // A non-numeric BMI is treated the same as a missing one.
        assertNull(health.parseOverview(JSONObject("""{"bmi": {"bmi": "n/a"}}""")).bmi)
    }

    @Test
    fun formatsNumbersAndValues() {
        val nums = listOf(36.0, 36.5, 132.50, 36.556, 0.1 + 0.2, 1.004, -0.5, 0.0)
        // These cases show two-decimal rounding with trailing zeros stripped. For example 36.556
        // gives "36.56", 0.1 + 0.2 (stored as 0.30000000000000004) gives "0.3", 1.004 gives "1"
        // and 0.0 gives "0".
        assertEquals(listOf("36", "36.5", "132.5", "36.56", "0.3", "1", "-0.5", "0"), nums.map { health.formatNum(it) })

        // Blood pressure prints val1/val2 with the unit, then adds the third value as a heart-rate
        // part.
        assertEquals("108/70 mmHg · 心率 72", health.formatValue(record("blood_pressure", 108.0, 70.0, 72.0, "mmHg")))
        // A null val2 prints as "-", and a val3 of 0.0 leaves the heart-rate part out, so zero
        // counts as absent here.
        assertEquals("108/- mmHg", health.formatValue(record("blood_pressure", 108.0, null, 0.0, "mmHg")))
        // Vision prints left and right values with no unit, even though one could be passed; a
        // missing right value prints "-".
        assertEquals("左 5 / 右 4.8", health.formatValue(record("vision", 5.0, 4.8, unit = "")))
        assertEquals("左 5 / 右 -", health.formatValue(record("vision", 5.0)))
        assertEquals("132.5 cm", health.formatValue(record("height", 132.5, unit = "cm")))
        // Any other metric with an empty unit prints only the number, with no trailing space.
        assertEquals("5.2", health.formatValue(record("blood_sugar", 5.2)))
    }

    @Test
    fun computesBmi() {
        // The BMI is kg / m² rounded to one decimal: 28.4 / 1.325² = 28.4 / 1.755625 ≈ 16.18,
        // which gives 16.2. Likewise 70 / 1.75² ≈ 22.86, which gives 22.9.
        assertEquals(16.2, health.computeBmi(28.4, 132.5)!!, 0.0)
        assertEquals(22.9, health.computeBmi(70.0, 175.0)!!, 0.0)
        // A weight or height that is zero or negative gives null instead of a division result.
        assertNull(health.computeBmi(0.0, 132.5))
        assertNull(health.computeBmi(28.4, -1.0))
    }

    @Test
    fun specsGiveInputBounds() {
        val bp = health.specFor("blood_pressure")
        assertEquals(listOf(40.0, 280.0, 25.0, 200.0), listOf(bp.min1, bp.max1, bp.min2, bp.max2))
        assertEquals(listOf(true, true), listOf(bp.hasVal2, bp.hasVal3))
        assertEquals("mmHg", bp.unit)

        val temp = health.specFor("temperature")
        assertEquals(listOf(34.0, 43.0), listOf(temp.min1, temp.max1))
        assertEquals(false, temp.hasVal2)

        val vision = health.specFor("vision")
        assertEquals(listOf(-20.0, 20.0, -20.0, 20.0), listOf(vision.min1, vision.max1, vision.min2, vision.max2))
        assertEquals(listOf(true, false), listOf(vision.hasVal2, vision.hasVal3))

        // Unknown types get the height spec.
        assertEquals(health.specFor("height"), health.specFor("pulse"))
        assertEquals(listOf(30.0, 250.0), health.specFor("pulse").let { listOf(it.min1, it.max1) })
    }
}
