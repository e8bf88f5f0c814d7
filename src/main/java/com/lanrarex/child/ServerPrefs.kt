/*
 * Keeps the child app's connection and login state in one private SharedPreferences file: the
 * server address, child and parent tokens, the active role, the last username and a JSON list of
 * remembered accounts. Setting a token also marks its role active. Clearing a token drops the
 * active role only when the role names that token. Each account call reads the whole list, changes
 * it and rewrites it through writeSavedAccounts, so stored order and the size cap are set in one
 * place. Writes use apply(), which updates memory at once and saves to disk in the background.
 */
package com.lanrarex.child

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object ServerPrefs {
    const val DEFAULT_SERVER_URL = "https://server.example"

    private const val PREF_NAME = "gb_child_prefs"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_CHILD_TOKEN = "child_token"
    private const val KEY_PARENT_TOKEN = "parent_token"
    private const val KEY_SAVED_USERNAME = "saved_username"
    private const val KEY_SAVED_ACCOUNTS = "saved_accounts_json"
    private const val KEY_ACTIVE_ROLE = "active_role"

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // The stored server address; the default while none (or a blank one) is stored.
    fun getServerUrl(context: Context): String {
        return (prefs(context).getString(KEY_SERVER_URL, "") ?: "").ifBlank { DEFAULT_SERVER_URL }
    }

    // Stores the server address that later calls go to.
    fun setServerUrl(context: Context, url: String) {
        prefs(context).edit().putString(KEY_SERVER_URL, url).apply()
    }

    fun normalizeUrl(input: String): String {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) return ""
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            "http://$trimmed"
        }.trimEnd('/')
    }

    /**
     * An empty string, never null, means no child token is stored.
     */
    fun getChildToken(context: Context): String = prefs(context).getString(KEY_CHILD_TOKEN, "") ?: ""

    /**
     * The token and the role go in one edit, so a child login always becomes the active role as
     * well.
     */
    fun setChildToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_CHILD_TOKEN, token).putString(KEY_ACTIVE_ROLE, "child").apply()
    }

    /**
     * The role is read before apply(), so clearing the child token while a parent is active leaves
     * the parent role in place.
     */
    fun clearChildToken(context: Context) {
        val editor = prefs(context).edit().remove(KEY_CHILD_TOKEN)
        if ((prefs(context).getString(KEY_ACTIVE_ROLE, "") ?: "") == "child") editor.remove(KEY_ACTIVE_ROLE)
        editor.apply()
    }

    fun getParentToken(context: Context): String = prefs(context).getString(KEY_PARENT_TOKEN, "") ?: ""

    fun setParentToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_PARENT_TOKEN, token).putString(KEY_ACTIVE_ROLE, "parent").apply()
    }

    fun clearParentToken(context: Context) {
        val editor = prefs(context).edit().remove(KEY_PARENT_TOKEN)
        if ((prefs(context).getString(KEY_ACTIVE_ROLE, "") ?: "") == "parent") editor.remove(KEY_ACTIVE_ROLE)
        editor.apply()
    }

    /**
     * A stored role wins. Without one, a child token outranks a parent token, and "" means neither
     * is present.
     */
    fun getActiveRole(context: Context): String {
        val active = prefs(context).getString(KEY_ACTIVE_ROLE, "") ?: ""
        if (active.isNotEmpty()) return active
        return when {
            getChildToken(context).isNotEmpty() -> "child"
            getParentToken(context).isNotEmpty() -> "parent"
            else -> ""
        }
    }

    /**
     * The role is stored as given, with no check that a token exists for it.
     */
    fun setActiveRole(context: Context, role: String) {
        prefs(context).edit().putString(KEY_ACTIVE_ROLE, role).apply()
    }

    fun getSavedUsername(context: Context): String =
        prefs(context).getString(KEY_SAVED_USERNAME, "") ?: ""

    fun setSavedUsername(context: Context, username: String) {
        prefs(context).edit().putString(KEY_SAVED_USERNAME, username.trim()).apply()
    }

    /**
     * Malformed JSON yields an empty list, and entries that are not objects or have blank
     * usernames are skipped. Missing fields default to role "child" and a display name equal to
     * the username. The sort is stable, so ties on lastLoginAt keep their stored order.
     */
    fun getSavedAccounts(context: Context): List<SavedAccount> {
        val raw = prefs(context).getString(KEY_SAVED_ACCOUNTS, "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<SavedAccount>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val username = item.optString("username", "").trim()
            if (username.isEmpty()) continue
            out.add(
                SavedAccount(
                    username = username,
                    password = item.optString("password", ""),
                    role = item.optString("role", "child"),
                    displayName = item.optString("displayName", username),
                    avatarIdx = item.optInt("avatarIdx", 0),
                    avatarUrl = item.optString("avatarUrl", ""),
                    lastLoginAt = item.optLong("lastLoginAt", 0L)
                )
            )
        }
        return out.sortedByDescending { it.lastLoginAt }
    }

    /**
     * Accounts match on username ignoring case plus exact role, so one name can be saved once as
     * child and once as parent. A match moves to the front; an empty password or a blank
     * displayName or avatarUrl keeps the old value, while avatarIdx always comes from the
     * argument. A blank username does nothing.
     */
    fun saveOrUpdateAccount(context: Context, account: SavedAccount) {
        val normalized = account.username.trim()
        if (normalized.isEmpty()) return
        val list = getSavedAccounts(context).toMutableList()
        val idx = list.indexOfFirst { it.username.equals(normalized, ignoreCase = true) && it.role == account.role }
        // Stamping the current time puts this account first on the next getSavedAccounts sort.
        val now = System.currentTimeMillis()
        if (idx >= 0) {
            val old = list[idx]
            list.removeAt(idx)
            list.add(
                0,
                account.copy(
                    username = normalized,
                    password = account.password.ifEmpty { old.password },
                    displayName = account.displayName.ifBlank { old.displayName },
                    avatarUrl = account.avatarUrl.ifBlank { old.avatarUrl },
                    lastLoginAt = now
                )
            )
        } else {
            // A new account goes in front, so with ten already saved, the least recently used one
            // is cut on write.
            list.add(0, account.copy(username = normalized, lastLoginAt = now))
        }
        writeSavedAccounts(context, list)
        // This also becomes the remembered username, stored trimmed.
        setSavedUsername(context, normalized)
    }

    /**
     * Matching works as in saveOrUpdateAccount. The list is rewritten even when nothing matched.
     */
    fun removeSavedAccount(context: Context, username: String, role: String) {
        val list = getSavedAccounts(context).filterNot {
            it.username.equals(username.trim(), ignoreCase = true) && it.role == role
        }
        writeSavedAccounts(context, list)
    }

    /**
     * Changes only an existing entry: order and lastLoginAt stay put. A blank displayName keeps
     * the old one, but avatarIdx and avatarUrl are overwritten even when blank.
     */
    fun updateAccountProfile(
        context: Context,
        username: String,
        role: String,
        displayName: String,
        avatarIdx: Int,
        avatarUrl: String
    ) {
        if (username.isBlank()) return
        val list = getSavedAccounts(context).toMutableList()
        val idx = list.indexOfFirst { it.username.equals(username.trim(), ignoreCase = true) && it.role == role }
        if (idx < 0) return
        val old = list[idx]
        list[idx] = old.copy(
            displayName = displayName.ifBlank { old.displayName },
            avatarIdx = avatarIdx,
            avatarUrl = avatarUrl
        )
        writeSavedAccounts(context, list)
    }

    // Only the first 10 accounts are kept.
    private fun writeSavedAccounts(context: Context, list: List<SavedAccount>) {
        val arr = JSONArray()
        // Callers pass lists ordered newest login first, so the oldest entries are the ones beyond
        // ten that get dropped.
        list.take(10).forEach { item ->
            arr.put(JSONObject().apply {
                put("username", item.username)
                put("password", item.password)
                put("role", item.role)
                put("displayName", item.displayName)
                put("avatarIdx", item.avatarIdx)
                put("avatarUrl", item.avatarUrl)
                put("lastLoginAt", item.lastLoginAt)
            })
        }
        prefs(context).edit().putString(KEY_SAVED_ACCOUNTS, arr.toString()).apply()
    }
}
