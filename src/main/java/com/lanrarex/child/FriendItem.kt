/*
 * Immutable record of one friend in the social overview: a child or a parent, with profile, pet
 * details, unread count, last message and online state.
 */
package com.lanrarex.child

data class FriendItem(
    val peerType: String,
    val peerId: String,
    val name: String,
    val roleLabel: String,
    val groupName: String,
    val isFamily: Boolean,
    val avatarIdx: Int,
    val avatarUrl: String,
    val petName: String,
    val activeCompanion: String,
    val petLevel: Int,
    val unreadCount: Int,
    val lastMessage: String,
    val lastMessageAt: Long,
    val isOnline: Boolean,
    val lastActiveAt: Long
)
