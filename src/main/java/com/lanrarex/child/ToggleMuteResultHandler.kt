/*
 * Receives the mute-toggle API result and discards it; nothing happens.
 */
package com.lanrarex.child

internal object ToggleMuteResultHandler : (ApiClient.ApiResult) -> Unit {
    override fun invoke(result: ApiClient.ApiResult): Unit = Unit
}
