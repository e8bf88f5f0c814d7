/*
 * Immutable record of one measurement for a member, carrying up to three readings, timing, notes
 * and display flags.
 */
package com.lanrarex.child

/**
 * val2 and val3 may be null; omitted fields default to empty text, false, or refLevel "normal".
 */
data class HealthRecordItem(
    val id: String,
    val memberType: String,
    val memberId: String,
    val metricType: String,
    val val1: Double,
    val val2: Double?,
    val val3: Double?,
    val unit: String,
    val contextTag: String,
    val statusTag: String = "",
    val measuredDate: String,
    val measuredTime: String,
    val measuredAt: Long,
    val note: String = "",
    val hasPhoto: Boolean = false,
    val photoUrl: String = "",
    val recordedByType: String = "",
    val recordedByName: String = "",
    val refLevel: String = "normal",
    val refHint: String = "",
    val canModify: Boolean = false,
)
