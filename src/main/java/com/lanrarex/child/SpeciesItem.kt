/*
 * Species description with string attributes. It is Serializable, so every field type must remain
 * serializable, and ahoge defaults to 0.
 */
package com.lanrarex.child

import java.io.Serializable

data class SpeciesItem(
    val id: String,
    val name: String,
    val color: String,
    val ear: String,
    val acc: String,
    val tail: String,
    val mouth: String,
    val base: String,
    val hint: String,
    val ahoge: Int = 0
) : Serializable
