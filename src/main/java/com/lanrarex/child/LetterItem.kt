/*
 * Immutable letter with sender, content, read flag, creation time and bonusXp; every field must be
 * supplied.
 */
package com.lanrarex.child

data class LetterItem(
    val id: String,
    val senderRole: String,
    val senderName: String,
    val stamp: String,
    val title: String,
    val content: String,
    val bonusXp: Int,
    val isRead: Boolean,
    val createdAt: Long
)
