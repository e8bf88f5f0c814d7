/*
 * Holds integer shirt, hair and skin values and a style string for an avatar.
 */
package com.lanrarex.child

data class AvatarPalette(
    val shirt: Int,
    val hair: Int,
    val skin: Int,
    val style: String
)
