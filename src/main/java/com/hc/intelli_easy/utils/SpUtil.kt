/*
 * Reads and writes entries in one private SharedPreferences file, storing every key as "flutter."
 * plus the bare key the caller passes. Each getter, putter and check fetches the preferences
 * through GlobalContext on every call and keeps no cached state. Any exception, including one
 * raised while getting the context, is logged, and the call returns a fallback: null, the given
 * default or false. Putters then simply skip the write. The token, user-data and youth-mode
 * helpers are thin wrappers over getString and getBoolean, and the properties re-run those
 * wrappers on each access.
 */
package com.hc.intelli_easy.utils

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.hc.intelli_easy.init.GlobalContext
import com.hc.intelli_easy.webview.bean.UserData

/**
 * SharedPreferences工具类
 * 用于获取和管理SharedPreferences中的数据
 */
object SpUtil {
    
    /**
     * Only used as the log tag; it does not affect which file is read.
     */
    private const val TAG = "SharedPreferencesUtil"
    /**
     * The file name together with the "flutter." key prefix matches the layout used by Flutter's
     * shared_preferences plugin on Android, so both sides see the same entries.
     */
    private const val SHARED_PREFERENCES_NAME = "FlutterSharedPreferences"
    
    /**
     * 获取String类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @return 数据值，如果不存在则返回null
     */
    fun getString(key: String): String? {
        return try {
            // Obtained anew on each call, so a value written by another component is seen on the
            // next read.
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            
            // 带flutter.前缀的key
            val flutterKey = "flutter.$key"
            // A null default means a missing key yields null rather than an empty string. An entry
            // of another type raises ClassCastException, which the catch also turns into null.
            val value = sharedPreferences.getString(flutterKey, null)
            // 不记录具体值，避免令牌等敏感数据写入日志
            Log.d(TAG, "获取数据: key=$key, flutterKey=$flutterKey, hasValue=${value != null}")
            value
        } catch (e: Exception) {
            Log.e(TAG, "获取数据失败: ${e.message}")
            null
        }
    }
    
    /**
     * 获取登录令牌
     */
    fun getToken(): String? {
        // Reads the entry stored as "flutter.i_token_v1".
        return getString("i_token_v1")
    }
    /**
     * The JvmName is needed because the default getter name, getToken, would clash with the
     * function above on the JVM. Java callers use token() instead.
     */
    val token: String? @JvmName("token") get() = getToken()

    /**
     * 获取用户数据，不存在时返回null
     */
    fun getUserData(): UserData? {
        // A missing entry, or any read failure swallowed by getString, returns null before Gson is
        // called.
        val userString = SpUtil.getString("uni_user_v1") ?: return null
        // Parse errors from Gson are not caught here and reach the caller. A new Gson instance is
        // built on every call.
        return Gson().fromJson(userString, UserData::class.java)
    }
    /**
     * Renamed like token so its getter does not collide with getUserData. Every access parses the
     * stored JSON again.
     */
    val userData: UserData? @JvmName("userData") get() = getUserData()
    /**
     * Recomputed on each access from the youth_mode_enabled flag.
     */
    val youthModeToString: String @JvmName("youthModeToString") get() = getYouthModeToString()
    
    /**
     * 获取Int类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @param defaultValue 默认值
     * @return 数据值
     */
    fun getInt(key: String, defaultValue: Int = 0): Int {
        return try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

            val flutterKey = "flutter.$key"
            // If the stored entry is not an Int, SharedPreferences throws ClassCastException, and
            // the catch returns defaultValue instead.
            val value = sharedPreferences.getInt(flutterKey, defaultValue)
            Log.d(TAG, "获取数据: key=$key, flutterKey=$flutterKey, value=$value")
            value
        } catch (e: Exception) {
            Log.e(TAG, "获取数据失败: ${e.message}")
            defaultValue
        }
    }
    
    /**
     * 获取Float类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @param defaultValue 默认值
     * @return 数据值
     */
    fun getFloat(key: String, defaultValue: Float = 0.0f): Float {
        return try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

            val flutterKey = "flutter.$key"
            // As with getInt, a type mismatch ends in the catch branch and yields defaultValue.
            val value = sharedPreferences.getFloat(flutterKey, defaultValue)
            Log.d(TAG, "获取数据: key=$key, flutterKey=$flutterKey, value=$value")
            value
        } catch (e: Exception) {
            Log.e(TAG, "获取数据失败: ${e.message}")
            defaultValue
        }
    }
    
    /**
     * 获取Boolean类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @param defaultValue 默认值
     * @return 数据值
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

            val flutterKey = "flutter.$key"
            // Returns defaultValue both when the key is absent and, through the catch, when the
            // entry has another type.
            val value = sharedPreferences.getBoolean(flutterKey, defaultValue)
            Log.d(TAG, "获取数据: key=$key, flutterKey=$flutterKey, value=$value")
            value
        } catch (e: Exception) {
            Log.e(TAG, "获取数据失败: ${e.message}")
            defaultValue
        }
    }
    
    /**
     * 存储String类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @param value 要存储的值
     */
    fun putString(key: String, value: String) {
        try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            
            val editor = sharedPreferences.edit()
            val flutterKey = "flutter.$key"
            editor.putString(flutterKey, value)
            // apply() writes to memory at once and to disk in the background, so a read right
            // after this call already sees the new value.
            editor.apply()
            Log.d(TAG, "存储数据: key=$key, flutterKey=$flutterKey, value=$value")
        } catch (e: Exception) {
            Log.e(TAG, "存储数据失败: ${e.message}")
        }
    }
    
    /**
     * 存储Int类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @param value 要存储的值
     */
    fun putInt(key: String, value: Int) {
        try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            
            val editor = sharedPreferences.edit()
            val flutterKey = "flutter.$key"
            // Replaces any earlier entry under the same prefixed key, whatever type that entry
            // had.
            editor.putInt(flutterKey, value)
            editor.apply()
            Log.d(TAG, "存储数据: key=$key, flutterKey=$flutterKey, value=$value")
        } catch (e: Exception) {
            Log.e(TAG, "存储数据失败: ${e.message}")
        }
    }
    
    /**
     * 存储Float类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @param value 要存储的值
     */
    fun putFloat(key: String, value: Float) {
        try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            
            val editor = sharedPreferences.edit()
            val flutterKey = "flutter.$key"
            editor.putFloat(flutterKey, value)
            editor.apply()
            Log.d(TAG, "存储数据: key=$key, flutterKey=$flutterKey, value=$value")
        } catch (e: Exception) {
            Log.e(TAG, "存储数据失败: ${e.message}")
        }
    }
    
    /**
     * 存储Boolean类型数据
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @param value 要存储的值
     */
    fun putBoolean(key: String, value: Boolean) {
        try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            
            val editor = sharedPreferences.edit()
            val flutterKey = "flutter.$key"
            editor.putBoolean(flutterKey, value)
            editor.apply()
            Log.d(TAG, "存储数据: key=$key, flutterKey=$flutterKey, value=$value")
        } catch (e: Exception) {
            Log.e(TAG, "存储数据失败: ${e.message}")
        }
    }
    
    /**
     * 检查数据是否存在
     * @param key 数据键（不需要加flutter.前缀，方法内部会自动添加）
     * @return 是否存在
     */
    fun contains(key: String): Boolean {
        return try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

            val flutterKey = "flutter.$key"
            // Reports presence only. The entry may still hold a type that the typed getters cannot
            // read.
            val exists = sharedPreferences.contains(flutterKey)
            Log.d(TAG, "检查数据是否存在: key=$key, flutterKey=$flutterKey, exists=$exists")
            exists
        } catch (e: Exception) {
            Log.e(TAG, "检查数据失败: ${e.message}")
            false
        }
    }
    
    /**
     * 打印所有存储的数据
     */
    fun printAllData() {
        try {
            val sharedPreferences = GlobalContext.getContext()
                .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
            
            // Keys in this map already carry the "flutter." prefix, so the log shows stored names,
            // not the bare keys that callers pass.
            val allEntries = sharedPreferences.all
            Log.d(TAG, "所有存储的数据:")
            for (key in allEntries.keys) {
                Log.d(TAG, "key=$key, value=${allEntries[key]}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "打印数据失败: ${e.message}")
        }
    }
    /**
     * 获取青少年模式是否启用
     */
    fun isYouthModeEnabled(): Boolean {
        // An absent flag, or a failed read, counts as disabled.
        return getBoolean("youth_mode_enabled", false)
    }

    /**
     * 以字符串形式获取青少年模式是否启用（"1"启用，"0"未启用）
     */
    fun getYouthModeToString(): String {
        // Maps the flag to text, for example true to "1" and a missing key to "0".
        return if (getBoolean("youth_mode_enabled", false)) {
            "1"
        } else {
            "0"
        }
    }
}
