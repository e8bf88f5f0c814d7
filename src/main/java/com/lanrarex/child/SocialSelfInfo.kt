/*
 * Current user's social identity, filled by parseOverview from the response's "self" object.
 */
package com.lanrarex.child

data class SocialSelfInfo(
    val id: String,
    val name: String,
    val username: String,
    val friendCode: String,
    val qrPayload: String,
    val avatarIdx: Int,
    val avatarUrl: String
)
