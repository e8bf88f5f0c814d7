package com.lanrarex.child

data class FriendRequestItem(
    val id: String,
    val fromChildId: String,
    val toChildId: String,
    val name: String,
    val username: String,
    val avatarIdx: Int,
    val avatarUrl: String,
    val petName: String,
    val activeCompanion: String = "",
    val petLevel: Int,
    val message: String,
    val status: String,
    val createdAt: Long,
)
