/*
 * Holds the fixed timetable data (weekday labels, quick-pick subjects, default period times) and
 * converts timetable entries to and from the JSON used to load and save them. parseEntries turns a
 * JSON array into sorted TimetableEntry values, dropping invalid rows, and toPutPayload applies
 * the same weekday and subject check before building the save body. subjectStyle gives each
 * subject an icon and three colours by keyword, and todayWeekdayIso turns Calendar's day numbers
 * into the Monday = 1 to Sunday = 7 scale that the entries use.
 */
package com.lanrarex.child

import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar

object TimetableMeta {
    /**
     * Index 0 holds a placeholder so that weekday numbers 1..7 index these lists directly, e.g.
     * DAY_FULL_NAMES[7] is "星期日".
     */
    val DAY_SHORT_NAMES = listOf("", "一", "二", "三", "四", "五", "六", "日")

    val DAY_FULL_NAMES = listOf("", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日")

    val QUICK_SUBJECTS = listOf("语文", "数学", "英语", "体育", "科学", "美术", "音乐", "道德与法治", "阅读", "编程", "兴趣班")

    val DEFAULT_PERIOD_TIMES = listOf("08:00-08:40", "08:50-09:30", "10:00-10:40", "10:50-11:30", "14:00-14:40", "14:50-15:30")

    fun subjectStyle(subject: String): SubjectStyle {
        val s = subject.trim()
        // Branches are tested in order and the first substring match wins, so a subject like
        // "数学阅读" gets the 语文 style because that branch comes before 数学.
        return when {
            s.contains("语文") || s.contains("阅读") || s.contains("写字") -> SubjectStyle("📖", 0xFFFFF7EA.toInt(), 0xFFF3D5A5.toInt(), 0xFFB8621B.toInt())
            s.contains("数学") || s.contains("奥数") || s.contains("计算") -> SubjectStyle("🔢", 0xFFEFF6FF.toInt(), 0xFFBFDBFE.toInt(), 0xFF1D4ED8.toInt())
            s.contains("英语") || s.contains("英文") -> SubjectStyle("🔤", 0xFFFAF5FF.toInt(), 0xFFD8B4FE.toInt(), 0xFF6D28D9.toInt())
            s.contains("体育") || s.contains("跳绳") || s.contains("游泳") || s.contains("篮球") -> SubjectStyle("🏃", 0xFFEAF5EE.toInt(), 0xFFB8D4C3.toInt(), 0xFF2F6B4F.toInt())
            s.contains("科学") || s.contains("物理") || s.contains("编程") || s.contains("信息") -> SubjectStyle("🔬", 0xFFECFEFF.toInt(), 0xFFA5F3FC.toInt(), 0xFF0E7490.toInt())
            s.contains("美术") || s.contains("画") || s.contains("书法") -> SubjectStyle("🎨", 0xFFFFF1F2.toInt(), 0xFFFECDD3.toInt(), 0xFFBE123C.toInt())
            s.contains("音乐") || s.contains("钢琴") || s.contains("合唱") -> SubjectStyle("🎵", 0xFFFEFCE8.toInt(), 0xFFFEF08A.toInt(), 0xFFA16207.toInt())
            else -> SubjectStyle("📚", 0xFFF7F4EE.toInt(), 0xFFE5DCCB.toInt(), 0xFF5C5347.toInt())
        }
    }

    fun parseEntries(array: JSONArray?): List<TimetableEntry> {
        if (array == null) return emptyList()
        val out = mutableListOf<TimetableEntry>()
        for (i in 0 until array.length()) {
            val o = array.optJSONObject(i) ?: continue
            val weekday = o.optInt("weekday", 0)
            val subject = o.optString("subject", "").trim()
            // Rows with a weekday outside 1..7 or a blank subject are skipped silently, so a
            // malformed array gives a shorter list, never an exception.
            if (weekday !in 1..7 || subject.isEmpty()) continue
            out += TimetableEntry(
                id = o.optString("id", ""),
                weekday = weekday,
                slotOrder = o.optInt("slot_order", out.size + 1),
                timeRange = o.optString("time_range", "").trim(),
                subject = subject,
                note = o.optString("note", "").trim(),
            )
        }
        // The sort is stable, so rows with equal weekday and slot order keep their array order.
        return out.sortedWith(compareBy({ it.weekday }, { it.slotOrder }))
    }

    fun sampleWeekEntries(): List<TimetableEntry> {
        val week = listOf(
            listOf("语文", "数学", "英语", "体育", "美术"),
            listOf("数学", "语文", "科学", "英语", "音乐"),
            listOf("语文", "数学", "体育", "阅读", "道德与法治"),
            listOf("英语", "语文", "数学", "科学", "美术"),
            listOf("语文", "数学", "音乐", "英语", "班会"),
        )
        // These times differ from DEFAULT_PERIOD_TIMES, which has a 10:50 period, because the
        // sample days have only five slots; index i gives the time of slot i + 1.
        val times = listOf("08:00-08:40", "08:50-09:30", "10:00-10:40", "14:00-14:40", "14:50-15:30")
        val out = mutableListOf<TimetableEntry>()
        // Only Monday to Friday (1..5) are filled, with five entries each, 25 in total.
        for (day in 1..5) {
            week[day - 1].forEachIndexed { index, subject ->
                out += TimetableEntry(
                    weekday = day,
                    slotOrder = index + 1,
                    timeRange = times.getOrElse(index) { "" },
                    subject = subject,
                    note = "",
                )
            }
        }
        return out
    }

    fun toPutPayload(selectedWeekday: Int, entries: List<TimetableEntry>): JSONObject {
        val arr = JSONArray()
        entries
            .filter { it.subject.trim().isNotEmpty() && it.weekday in 1..7 }
            .forEach { entry ->
                arr.put(
                    JSONObject().apply {
                        put("weekday", entry.weekday)
                        put("slot_order", entry.slotOrder)
                        put("time_range", entry.timeRange.trim())
                        put("subject", entry.subject.trim())
                        put("note", entry.note.trim())
                    },
                )
            }
        return JSONObject().apply {
            // An invalid selected weekday leaves the top-level "weekday" key out rather than
            // sending a value outside 1..7.
            if (selectedWeekday in 1..7) {
                put("weekday", selectedWeekday)
            }
            put("entries", arr)
        }
    }

    /**
     * The default argument is evaluated on every call, so it reads the current day each time.
     * Calendar counts Sunday as 1 and Saturday as 7, and this remaps to Monday = 1 ... Sunday = 7,
     * e.g. Calendar.SUNDAY becomes 7.
     */
    fun todayWeekdayIso(dayOfWeek: Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)): Int {
        return when (dayOfWeek) {
            Calendar.MONDAY -> 1
            Calendar.TUESDAY -> 2
            Calendar.WEDNESDAY -> 3
            Calendar.THURSDAY -> 4
            Calendar.FRIDAY -> 5
            Calendar.SATURDAY -> 6
            Calendar.SUNDAY -> 7
            else -> 1
        }
    }
}
