/*
 * Formats chat message times relative to now: today, yesterday, this year or an earlier year. It
 * also decides when a timestamp divider is shown between messages.
 */
package com.lanrarex.child

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ConversationTimeFormatter {
    /**
     * Three minutes, which is 180,000 ms.
     */
    const val CONVERSATION_GAP_MS: Long = 3 * 60 * 1000L

    fun formatConversationTime(
        timeMillis: Long,
        nowMillis: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault()
    ): String {
        // Non-positive times count as unset and render as an empty string.
        if (timeMillis <= 0L) return ""
        val calendar = Calendar.getInstance(timeZone).apply { this.timeInMillis = timeMillis }
        val today = Calendar.getInstance(timeZone).apply { this.timeInMillis = nowMillis }
        // Cloning and then subtracting a day lets Calendar cross month and year boundaries, so Jan
        // 1 yields Dec 31 of the prior year.
        val yesterday = today.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        // Locale.US keeps formatted digits ASCII whatever the device locale.
        val locale = Locale.US
        val timeText = SimpleDateFormat("HH:mm", locale).apply { this.timeZone = timeZone }.format(Date(timeMillis))
        val sameDay = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
            calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
        if (sameDay) return timeText

        val isYesterday = calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
        if (isYesterday) return "昨天 $timeText"

        val sameYear = calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)
        return if (sameYear) {
            SimpleDateFormat("MM-dd HH:mm", locale).apply { this.timeZone = timeZone }.format(Date(timeMillis))
        } else {
            SimpleDateFormat("yyyy-MM-dd HH:mm", locale).apply { this.timeZone = timeZone }.format(Date(timeMillis))
        }
    }

    fun shouldShowConversationTimestamp(
        previousMillis: Long,
        currentMillis: Long,
        forceShow: Boolean
    ): Boolean {
        if (currentMillis <= 0L) return false
        // A first message, or one with no valid predecessor, always gets a timestamp.
        if (forceShow || previousMillis <= 0L) return true
        // Messages at 10:00:00 and 10:02:59 are 179,000 ms apart, so no timestamp; at 10:03:00 one
        // is shown.
        return currentMillis - previousMillis >= CONVERSATION_GAP_MS
    }
}
