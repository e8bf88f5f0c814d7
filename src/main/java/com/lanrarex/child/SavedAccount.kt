/*
 * Holds stored login credentials and profile details for one remembered account.
 */
package com.lanrarex.child

data class SavedAccount(
    val username: String,
    val password: String,
    val role: String,
    val displayName: String,
    val avatarIdx: Int = 0,
    val avatarUrl: String = "",
    val lastLoginAt: Long = 0L
)
