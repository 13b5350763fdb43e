/*
 * Writes error messages to Logcat under one fixed tag.
 */
package com.hc.intelli_easy.utils

import android.util.Log

object LogHelper {
    private const val TAG = "LogHelper"

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
