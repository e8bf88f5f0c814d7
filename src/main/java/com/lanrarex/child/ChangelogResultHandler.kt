/*
 * Shows the changelog from an API reply in a TextView, caching the raw array in SharedPreferences
 * under changelog_json.
 */
package com.lanrarex.child

import android.content.SharedPreferences
import android.widget.TextView

internal class ChangelogResultHandler(
    private val cachePrefs: SharedPreferences,
    private val tv: TextView,
    private val activity: MainActivity,
    private val fallback: String,
) : (ApiClient.ApiResult) -> Unit {
    override fun invoke(res: ApiClient.ApiResult) {
        val arr = res.json?.optJSONArray("changelog")
        // The cache is written only for an ok reply with a non-empty array; failures leave the old
        // cache untouched. Formatted text that comes out empty still shows the fallback.
        val text = if (res.ok && arr != null && arr.length() > 0) {
            cachePrefs.edit().putString("changelog_json", arr.toString()).apply()
            activity.formatChangelogJson(arr).ifEmpty { fallback }
        } else {
            fallback
        }
        tv.text = text
    }
}
