/*
 * Checks TimetableMeta's conversions: parseEntries turns server rows into sorted TimetableEntry
 * values and drops bad ones, toPutPayload builds a PUT body, and todayWeekdayIso maps Calendar
 * days to 1..7 with Monday first. Feeding a payload's entries back through parseEntries shows that
 * a save reads back unchanged apart from ids.
 */
package com.lanrarex.child

import java.util.Calendar
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimetableMetaTest {

    @Test
    fun parsesEntriesSortedAndDropsInvalidRows() {
        val entries = TimetableMeta.parseEntries(JSONArray("""[
            {"id": "tt2", "weekday": 1, "slot_order": 2, "time_range": " 08:50-09:30 ", "subject": " 数学 ", "note": " 带尺子 "},
            {"id": "tt9", "weekday": 3, "subject": "英语"},
            {"id": "bad1", "weekday": 0, "subject": "语文"},
            {"id": "bad2", "weekday": 8, "subject": "语文"},
            {"id": "bad3", "weekday": 2, "subject": "   "},
            "tt0",
            {"id": "tt1", "weekday": 1, "slot_order": 1, "time_range": "08:00-08:40", "subject": "语文"},
            {"id": "tt3", "weekday": 1, "slot_order": 2, "subject": "体育"}
        ]"""))

        // Weekdays 0 and 8, a blank subject and the bare string row are dropped; kept rows are
        // trimmed and sorted by weekday, then slot.
        assertEquals(listOf(
            TimetableEntry("tt1", 1, 1, "08:00-08:40", "语文", ""),
            TimetableEntry("tt2", 1, 2, "08:50-09:30", "数学", "带尺子"),
            TimetableEntry("tt3", 1, 2, "", "体育", ""),
            // Without slot_order the slot is its place among the rows kept so far.
            TimetableEntry("tt9", 3, 2, "", "英语", ""),
        ), entries)
        assertEquals(emptyList<TimetableEntry>(), TimetableMeta.parseEntries(null))
    }

    @Test
    fun putPayloadRefusesEntriesWithoutSubjectOrValidDay() {
        val entries = listOf(
            TimetableEntry("tt1", 2, 1, " 08:00-08:40 ", " 语文 ", " 默写 "),
            TimetableEntry(weekday = 2, slotOrder = 2, subject = "  "),
            TimetableEntry(weekday = 9, slotOrder = 3, subject = "数学"),
            TimetableEntry(weekday = 2, slotOrder = 4, timeRange = "10:00-10:40", subject = "英语"),
        )
        val payload = TimetableMeta.toPutPayload(2, entries)
        assertEquals(2, payload.getInt("weekday"))
        val arr = payload.getJSONArray("entries")
        // Of four entries only two are sent: the blank subject and weekday 9 are left out.
        assertEquals(2, arr.length())
        val first = arr.getJSONObject(0)
        assertEquals(listOf("2", "1", "08:00-08:40", "语文", "默写"),
            listOf("weekday", "slot_order", "time_range", "subject", "note").map { first.get(it).toString() })
        // Ids are never sent; the server assigns them.
        assertFalse(first.has("id"))

        // What was saved reads back the same, ids aside.
        assertEquals(listOf(
            TimetableEntry("", 2, 1, "08:00-08:40", "语文", "默写"),
            TimetableEntry("", 2, 4, "10:00-10:40", "英语", ""),
        ), TimetableMeta.parseEntries(arr))

        // An invalid selected weekday is left out; the entries are still sent.
        val noDay = TimetableMeta.toPutPayload(0, emptyList())
        assertFalse(noDay.has("weekday"))
        assertEquals(0, noDay.getJSONArray("entries").length())
    }

    @Test
    fun weekdaysAreMondayFirst() {
        val days = listOf(Calendar.MONDAY, Calendar.SATURDAY, Calendar.SUNDAY, 0)
        // Sunday comes last as 7, and 0, which is no Calendar day, falls back to 1.
        assertEquals(listOf(1, 6, 7, 1), days.map { TimetableMeta.todayWeekdayIso(it) })
    }
}
