/*
 * Keeps the string values of a web page's localStorage calls in one private SharedPreferences
 * file, prefixing every key so page keys sit in their own namespace. Each call fetches the
 * preferences through the application context and writes with apply().
 */
package com.hc.intelli_easy.webview.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * web页面使用localStorage.setItem/getItem/removeItem/clear存储字符串数据的逻辑处理
 */
object H5LocalStorage {

    private const val PREF_NAME = "h5_local_storage"

    private const val KEY_PREFIX = "h5LocalStorage_"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun namespacedKey(key: String?): String = KEY_PREFIX + (key ?: "")

    @JvmStatic
    fun clear(context: Context) {
        // This clears the whole preferences file, not only the prefixed keys.
        prefs(context).edit().clear().apply()
    }

    @JvmStatic
    fun getItem(context: Context, key: String?): String? {
        if (key.isNullOrEmpty()) return null
        val nk = namespacedKey(key)
        if (!prefs(context).contains(nk)) return null
        return prefs(context).getString(nk, null)
    }

    @JvmStatic
    fun removeItem(context: Context, key: String?) {
        if (key.isNullOrEmpty()) return
        prefs(context).edit().remove(namespacedKey(key)).apply()
    }

    @JvmStatic
    fun setItem(context: Context, key: String?, value: String?) {
        if (key.isNullOrEmpty()) return
        // A null value is stored as an empty string, so a later getItem returns "" rather than
        // null.
        prefs(context).edit().putString(namespacedKey(key), value ?: "").apply()
    }
}
