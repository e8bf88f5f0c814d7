/*
 * Bundles a badge tier's key, emoji, label and integer card, pill, border and accent values.
 */
package com.lanrarex.child

data class BadgeTierStyle(
    val key: String,
    val emoji: String,
    val label: String,
    val cardBgHex: Int,
    val pillBgHex: Int,
    val borderHex: Int,
    val accentHex: Int
)
