/*
 * Function object that forwards a ChildState, together with the captured raw JSON string, to
 * handleAdventureReturn.
 */
package com.lanrarex.child

/**
 * 从冒险页返回后，把最新状态交给 MainActivity 处理。
 */
internal class AdventureReturnHandler(
    private val activity: MainActivity,
    private val rawJson: String,
) : (ChildState) -> Unit {
    override fun invoke(s: ChildState) {
        activity.handleAdventureReturn(s, rawJson)
    }
}
