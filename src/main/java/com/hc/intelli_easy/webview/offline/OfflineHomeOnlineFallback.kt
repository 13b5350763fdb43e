/*
 * Persists, in a private SharedPreferences file, a flag saying the home page should use the online
 * address instead of the offline package; it reads false until written. Clearing and recovery
 * after an explicit offline choice both just write false, so shouldPreferOnlineHome returns false
 * until the flag is set again.
 */
package com.hc.intelli_easy.webview.offline

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * 记录首页是否改用线上地址。
 */
object OfflineHomeOnlineFallback {
    private const val PREF = "offline_home_fallback"
    private const val K_PREFER_ONLINE = "prefer_online_home"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun shouldPreferOnlineHome(context: Context): Boolean =
        prefs(context).getBoolean(K_PREFER_ONLINE, false)

    fun setPreferOnlineHome(context: Context, preferOnline: Boolean) {
        prefs(context).edit { putBoolean(K_PREFER_ONLINE, preferOnline) }
    }

    fun clearPreferOnlineHome(context: Context) = setPreferOnlineHome(context, false)

    /**
     * 用户主动选择离线模式后调用：清除改用线上首页的标记。
     */
    fun recoverOfflineResolutionAfterUserExplicitOfflineChoice(context: Context) {
        clearPreferOnlineHome(context)
    }
}
