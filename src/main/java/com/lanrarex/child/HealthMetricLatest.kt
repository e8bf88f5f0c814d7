package com.lanrarex.child

data class HealthMetricLatest(
    val metricType: String,
    val latest: HealthRecordItem?,
    val deltaVal1: Double?,
)
