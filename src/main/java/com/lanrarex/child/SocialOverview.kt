/*
 * Holds one snapshot of social data: self info, groups, friends, chat groups, requests and
 * owned-group counts.
 */
package com.lanrarex.child

data class SocialOverview(
    val self: SocialSelfInfo,
    val groups: List<String>,
    val friends: List<FriendItem>,
    val chatGroups: List<ChatGroupItem>,
    val incomingRequests: List<FriendRequestItem>,
    val outgoingRequests: List<FriendRequestItem>,
    val maxOwnedGroups: Int = 3,
    val ownedGroupCount: Int = 0
)
