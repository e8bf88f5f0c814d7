/*
 * Immutable record of one chat message with its sender, receiver and content.
 */
package com.lanrarex.child

/**
 * No field has a default; generated equality compares every field.
 */
data class ChatMessageItem(
    val id: String,
    val senderType: String,
    val senderId: String,
    val senderName: String,
    val senderAvatarIdx: Int,
    val senderAvatarUrl: String,
    val receiverType: String,
    val receiverId: String,
    val isSelf: Boolean,
    val msgType: String,
    val text: String,
    val mediaUrl: String,
    val durationSec: Int,
    val isRead: Boolean,
    val createdAt: Long
)
