/*
 * Holds one timetable lesson: weekday, slot order, time range, subject and note.
 */
package com.lanrarex.child

data class TimetableEntry(
    val id: String = "",
    val weekday: Int,
    val slotOrder: Int = 1,
    val timeRange: String = "",
    val subject: String,
    val note: String = ""
)
