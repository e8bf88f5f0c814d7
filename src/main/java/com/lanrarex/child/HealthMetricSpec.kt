/*
 * Describes one health metric's entry form: its unit, up to three numeric inputs with labels,
 * hints and min/max bounds, and applicable contexts.
 */
package com.lanrarex.child

/**
 * Second-value settings default to blank text and 0.0 bounds, so single-value metrics set only the
 * first-value fields.
 */
data class HealthMetricSpec(
    val key: String,
    val label: String,
    val icon: String,
    val unit: String,           // 主单位
    val val1Label: String,      // 数值1 label
    val val1Hint: String,      // 数值1 占位
    val min1: Double,
    val max1: Double,
    val hasVal2: Boolean = false,
    val val2Label: String = "",
    val val2Hint: String = "",
    val min2: Double = 0.0,
    val max2: Double = 0.0,
    val hasVal3: Boolean = false,   // 第三个数值输入框
    val contexts: List<String> = emptyList()  // 适用的场景列表
)
