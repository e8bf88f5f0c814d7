/*
 * Holds a subject's emoji and its background, stroke and accent colours.
 */
package com.lanrarex.child

data class SubjectStyle(
    val emoji: String,
    val bgHex: Int,
    val strokeHex: Int,
    val accentHex: Int
)
