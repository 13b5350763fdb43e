/*
 * Persists, in a private SharedPreferences file, the version whose forced-update prompt was
 * dismissed. Writing a null or blank version removes the key, and reads trim the value and map
 * empty to null, so callers get either a trimmed non-blank version or null.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * 强更版本弹窗「已关闭」的版本号。
 */
object OfflineForcePromptStore {
    private const val PREF = "offline_force_prompt"
    private const val K_DISMISSED_VERSION = "offline_force_prompt_dismissed_version"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun getDismissedVersion(context: Context): String? =
        prefs(context).getString(K_DISMISSED_VERSION, null)?.trim()?.ifEmpty { null }

    fun setDismissedVersion(context: Context, version: String?) {
        prefs(context).edit {
            if (version.isNullOrBlank()) {
                remove(K_DISMISSED_VERSION)
            } else {
                putString(K_DISMISSED_VERSION, version.trim())
            }
        }
    }
}
