/*
 * Immutable trend point made of a measurement time, a required val1 and an optional val2 that
 * defaults to null.
 */
package com.lanrarex.child

data class HealthTrendPoint(
    val measuredDate: String,
    val measuredTime: String,
    val measuredAt: Long,
    val val1: Double,
    val val2: Double? = null,
    val contextTag: String = "",
)
