package com.lanrarex.child

// ==== 数据模型 ====

data class HealthOverviewData(
    val allowedMetrics: List<String>,
    val rangeKey: String,
    val records: List<HealthRecordItem>,
    val summary: Map<String, HealthMetricLatest>,
    val bmi: HealthBmiInfo?,
    val series: Map<String, List<HealthTrendPoint>>,
    val bmiSeries: List<HealthTrendPoint>
)
