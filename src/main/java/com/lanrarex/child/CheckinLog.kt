/*
 * Holds one immutable check-in record for a task: points, nullable count and duration, photo, and
 * review comment.
 */
package com.lanrarex.child

data class CheckinLog(
    val id: String,
    val taskId: String,
    val taskLabel: String,
    val pts: Int,
    val actualCount: Int?,
    val actualDuration: Int?,
    val hasPhoto: Boolean,
    val photoUrl: String,
    val checkinDate: String,
    val aiReviewComment: String = "",
    val createdAt: Long = 0,
    val logType: String = "checkin"
)
