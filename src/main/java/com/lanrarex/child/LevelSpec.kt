/*
 * Immutable level entry pairing an xp value with a name and a talk line.
 */
package com.lanrarex.child

data class LevelSpec(val xp: Int, val name: String, val talk: String)
