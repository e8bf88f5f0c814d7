/*
 * Plain JVM tests, with no Robolectric runner, of PetChatBoundary's static helpers. They cover the
 * night curfew by hour and minute, parsing of the sleep start into minutes after midnight, and the
 * bedtime reminder text.
 */
package com.lanrarex.child

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PetChatBoundaryTest {

    private fun curfew(hour: Int, minute: Int, start: String = "21:00") =
        PetChatBoundary.isNightCurfewHourMinute(hour, minute, start)

    @Test
    fun curfewRunsFromSleepStartUntilHalfPastSix() {
        val times = listOf(20 to 59, 21 to 0, 23 to 59, 0 to 0, 6 to 29, 6 to 30, 12 to 0)
        // The window wraps past midnight: it runs from the start, inclusive, to 06:30, exclusive,
        // so 06:29 is curfew and 06:30 is not.
        assertEquals(listOf(false, true, true, true, true, false, false), times.map { (h, m) -> curfew(h, m) })
        assertEquals(listOf(false, true, true), listOf(22 to 29, 22 to 30, 6 to 0).map { (h, m) -> curfew(h, m, "22:30") })

        val lateEvening = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 21); set(Calendar.MINUTE, 30) }
        // Hour and minute are read from the given Calendar, so the result does not depend on the
        // clock.
        assertEquals(true, PetChatBoundary.isNightCurfewNow("21:00", lateEvening))
    }

    @Test
    fun sleepStartParsing() {
        // Whitespace is trimmed: 22*60+30 = 1350. "21:5" takes a single-digit minute: 21*60+5 =
        // 1265.
        assertEquals(1350, PetChatBoundary.parseSleepStartMinutes(" 22:30 "))
        assertEquals(1265, PetChatBoundary.parseSleepStartMinutes("21:5"))
        // "off", in any case, and "None" give null, which turns the curfew off.
        assertNull(PetChatBoundary.parseSleepStartMinutes(" OFF "))
        assertNull(PetChatBoundary.parseSleepStartMinutes("None"))
        // Out of 18..23 / 0..59 or unreadable: 21:00.
        assertEquals(listOf(1260, 1260, 1260, 1260),
            listOf("17:00", "24:00", "22:60", "late").map { PetChatBoundary.parseSleepStartMinutes(it) })

        // Curfew off: never curfew; an invalid start acts as 21:00.
        assertEquals(false, curfew(23, 0, "off"))
        // 17:00 is out of range, so the start falls back to 21:00, and 21:00 counts as curfew.
        assertEquals(true, curfew(21, 0, "17:00"))
    }

    @Test
    fun reminderNamesThePetAndTheTime() {
        val msg = PetChatBoundary.sleepReminderMessage("豆豆", "22:30")
        assertEquals("🌙 已经到晚上 22:30 啦，豆豆钻进被窝要休息睡觉咯~ 小朋友也快去洗漱睡觉长高高，明天醒来我们再一起元气打卡吧，晚安！", msg)
        // With the curfew off, the reminder still names 21:00.
        assertEquals(true, PetChatBoundary.sleepReminderMessage("豆豆", "off").contains("晚上 21:00 啦"))
    }
}
