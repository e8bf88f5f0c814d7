/*
 * Immutable record of one child found by lookup, with profile, pet details and relation status.
 */
package com.lanrarex.child

data class FriendLookupCandidate(
    val childId: String,
    val name: String,
    val username: String,
    val avatarIdx: Int,
    val avatarUrl: String,
    val petName: String,
    val activeCompanion: String = "",
    val petLevel: Int,
    val relationStatus: String,
)
