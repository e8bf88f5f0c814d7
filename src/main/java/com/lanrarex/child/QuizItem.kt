/*
 * Holds one multiple-choice quiz question, its options, answer index, difficulty (default
 * "normal") and custom or boss flags.
 */
package com.lanrarex.child

data class QuizItem(
    val category: String,
    val question: String,
    val options: List<String>,
    val answerIdx: Int,
    val difficulty: String = "normal",
    val id: String = "",
    val explain: String = "",
    val isCustom: Boolean = false,
    val isAiBoss: Boolean = false
)
