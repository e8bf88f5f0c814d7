/*
 * Immutable record of one polaroid photo: the child's avatar with a pet on a date, with a note
 * and an AI caption.
 */
package com.lanrarex.child

data class PolaroidItem(
    val id: String,
    val avatarIdx: Int,
    val avatarUrl: String,
    val petRef: String,
    val petName: String,
    val petLv: Int,
    val photoDate: String,
    val note: String,
    val aiCaption: String
)
