package com.lanrarex.child

data class HealthBmiInfo(
    val bmi: Double,
    val heightCm: Double,
    val weightKg: Double,
    val heightDate: String,
    val weightDate: String,
    val category: String,
    val referenceTip: String,
)
