/*
 * Immutable snapshot of one child's day: family and child details, tasks with today's completions
 * and counts, check-in logs, species catalog, pets, polaroids and challenges.
 */
package com.lanrarex.child

data class ChildState(
    val today: String,
    val family: FamilyInfo,
    val child: ChildInfo,
    val childCount: Int,
    val tasks: List<TaskItem>,
    val todayDoneIds: Set<String>,
    val todayTaskCounts: Map<String, Int> = emptyMap(),
    val todayPhotoCounts: Map<String, Int> = emptyMap(),
    val logs: List<CheckinLog>,
    val catalog: List<SpeciesItem>,
    val owned: Map<String, String>,
    val pets: List<ChildPet> = emptyList(),
    val polaroids: List<PolaroidItem>,
    val activeChallenges: List<ChildChallengeItem> = emptyList(),
    val availableChallengeCount: Int = 0
)
