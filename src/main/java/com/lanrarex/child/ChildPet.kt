/*
 * Holds one pet owned by a child. Health, healing progress, xp, level and creation time default to
 * normal or zero when not given.
 */
package com.lanrarex.child

data class ChildPet(
  val id: String,
  val childId: String,
  val speciesId: String,
  val petName: String,
  val isCustomName: Boolean = false,
  val isActive: Boolean,
  val petHealth: String = "normal",
  val healProgress: Int = 0,
  val healTarget: Int = 0,
  val xp: Int = 0,
  val level: Int = 0,
  val adoptedDate: String,
  val createdAt: Long = 0
)
