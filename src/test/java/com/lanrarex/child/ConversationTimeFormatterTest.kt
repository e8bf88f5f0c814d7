/*
 * Checks how conversation times are labelled against a reference "now" and when a timestamp
 * divider appears between messages. Both are tested in a fixed time zone so that day boundaries do
 * not depend on the machine running the tests.
 */
package com.lanrarex.child

import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test

class ConversationTimeFormatterTest {

    private val zone = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Takes a 1-based month and converts it for Calendar; `clear()` zeroes the milliseconds so
     * times compare exactly.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int, minute: Int, second: Int = 0): Long =
        Calendar.getInstance(zone).apply { clear(); set(year, month - 1, day, hour, minute, second) }.timeInMillis

    private fun format(time: Long, now: Long) = ConversationTimeFormatter.formatConversationTime(time, now, zone)

    @Test
    fun formatsRelativeToToday() {
        val now = at(2025, 3, 1, 10, 0)
        assertEquals("09:05", format(at(2025, 3, 1, 9, 5), now))
        assertEquals("昨天 23:59", format(at(2025, 2, 28, 23, 59), now))
        assertEquals("02-27 23:59", format(at(2025, 2, 27, 23, 59), now))
        assertEquals("2024-12-31 08:00", format(at(2024, 12, 31, 8, 0), now))
        // A zero timestamp formats as an empty string.
        assertEquals("", format(0L, now))

        // Yesterday across a year boundary, and the day before it.
        val newYear = at(2025, 1, 1, 0, 30)
        assertEquals("昨天 22:00", format(at(2024, 12, 31, 22, 0), newYear))
        assertEquals("2024-12-30 22:00", format(at(2024, 12, 30, 22, 0), newYear))
    }

    @Test
    fun timestampDividerAfterThreeMinutes() {
        val first = at(2025, 3, 1, 10, 0, 0)
        fun show(prev: Long, cur: Long, force: Boolean = false) =
            ConversationTimeFormatter.shouldShowConversationTimestamp(prev, cur, force)

        // A gap of 2:59 shows no divider, while exactly 3:00 does.
        assertEquals(false, show(first, at(2025, 3, 1, 10, 2, 59)))
        assertEquals(true, show(first, at(2025, 3, 1, 10, 3, 0)))
        assertEquals(true, show(first, first + 1000, force = true))
        assertEquals(true, show(0L, first))
        // A zero current time suppresses the divider even when it is forced.
        assertEquals(false, show(first, 0L, force = true))
    }
}
