/*
 * Identifies a family by id, display name and family code.
 */
package com.lanrarex.child

data class FamilyInfo(val id: String, val name: String, val familyCode: String)
