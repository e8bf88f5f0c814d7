/*
 * No-op callback for the logout API result; the response is discarded.
 */
package com.lanrarex.child

internal object LogoutResultIgnore : (ApiClient.ApiResult) -> Unit {
    override fun invoke(it: ApiClient.ApiResult) {}
}
