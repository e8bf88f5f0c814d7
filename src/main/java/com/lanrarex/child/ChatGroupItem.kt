/*
 * Immutable summary of one chat group.
 */
package com.lanrarex.child

/**
 * canDelete and members may be omitted; they default to false and an empty list.
 */
data class ChatGroupItem(
    val id: String,
    val name: String,
    val isFamilyDefault: Boolean,
    val canDelete: Boolean = false,
    val memberCount: Int,
    val membersPreview: String,
    val unreadCount: Int,
    val lastMessage: String,
    val lastMessageAt: Long,
    val members: List<ChatGroupMemberItem> = emptyList()
)
