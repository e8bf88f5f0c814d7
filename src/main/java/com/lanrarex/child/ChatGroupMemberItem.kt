/*
 * Immutable record describing one member of a chat group.
 */
package com.lanrarex.child

/**
 * isOnline and lastActiveAt default to false and zero when omitted.
 */
data class ChatGroupMemberItem(
    val memberType: String,
    val memberId: String,
    val name: String,
    val roleLabel: String,
    val avatarIdx: Int,
    val avatarUrl: String,
    val role: String,
    val isOnline: Boolean = false,
    val lastActiveAt: Long = 0L
)
