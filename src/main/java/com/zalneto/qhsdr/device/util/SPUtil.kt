/*
 * Wraps one private SharedPreferences file with typed getters and synchronous putters. init must
 * run before any other call, or the lateinit mSP throws.
 */
package com.zalneto.qhsdr.device.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 数据本地缓存工具类
 */
object SPUtil {
    private lateinit var mSP: SharedPreferences

    fun init(context: Context){
        mSP = context.getSharedPreferences("sp_ai_draw", Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return mSP.getBoolean(key, defValue)
    }

    fun getInt(key: String?, defValue: Int): Int {
        return mSP.getInt(key, defValue)
    }

    fun getString(key: String?, defValue: String?): String? {
        return mSP.getString(key, defValue)
    }

    /**
     * commit writes on the calling thread and returns whether the write succeeded, as every put
     * method here does.
     */
    fun putBoolean(key: String?, value: Boolean): Boolean {
        return mSP.edit().putBoolean(key, value).commit()
    }

    fun putFloat(key: String?, value: Float): Boolean {
        return mSP.edit().putFloat(key, value).commit()
    }

    fun putInt(key: String?, value: Int): Boolean {
        return mSP.edit().putInt(key, value).commit()
    }

    fun putString(key: String?, value: String?): Boolean {
        return mSP.edit().putString(key, value).commit()
    }
}
