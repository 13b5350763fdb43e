/*
 * Logging helpers that write to Android's Log and, for debug and error output, also to LogUtils,
 * honoring the SmartVox.logEnable switch.
 */
@file:JvmName("LoggerKt")

package com.zalneto.qhsdr.device.util

import android.util.Log

import com.zalneto.logger2.LogUtils
import com.zalneto.qhsdr.device.SmartVox

private const val TAG = "SmartVox"

// With one argument it is the message; with two, the first is the tag and the second the message.
internal fun logD(tagOrMessage: String, message: String? = null) {
    if (!SmartVox.logEnable) {
        return
    }
    if (message == null) {
        Log.d(TAG, tagOrMessage)
        LogUtils.logDebug(tagOrMessage)
    } else {
        Log.d(tagOrMessage, message)
        LogUtils.logDebug(message)
    }
}

/**
 * Lets a string log itself under the default tag.
 */
internal fun String.logD() = logD(this)

/**
 * Unlike logD and logE, this writes regardless of SmartVox.logEnable, and only to Log.
 */
internal fun logI(tagOrMessage: String, message: String? = null) {
    if (message == null) {
        Log.i(TAG, tagOrMessage)
    } else {
        Log.i(tagOrMessage, message)
    }
}

internal fun logE(tagOrMessage: String, message: String? = null) {
    if (!SmartVox.logEnable) {
        return
    }
    if (message == null) {
        Log.e(TAG, tagOrMessage)
        // Error messages are forwarded to LogUtils at info level.
        LogUtils.logInfo(tagOrMessage)
    } else {
        Log.e(tagOrMessage, message)
        LogUtils.logInfo(message)
    }
}
