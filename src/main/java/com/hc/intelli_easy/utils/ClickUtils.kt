/*
 * Click debouncing at three scopes: per View, one global gate, and per string key. Each drops a
 * call that comes less than interval ms after the last accepted one in its scope. Accepted times
 * live in top-level state shared across the whole process.
 */
package com.hc.intelli_easy.utils

import android.view.View
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper
import java.util.WeakHashMap

/** ================== View 点击防抖（最常用） ================== */
fun View.setSingleClick(interval: Long = 500L, onClick: (View) -> Unit) {
    setOnClickListener { v ->
        val now = System.currentTimeMillis()
        val last = viewLastClickTime[v] ?: 0L
        if (now - last >= interval) {
            // Only accepted clicks update the time, so rapid taps don't extend the block. With 500
            // ms, taps at 0, 300 and 600 ms run the first and the last.
            viewLastClickTime[v] = now
            onClick(v)
        }
        // 触发埋点
        SensorsDataAutoTrackHelper.trackViewOnClick(v)
    }
}

/** ================== 全局点击防抖（工具类方法） ================== */
fun singleClickGlobal(interval: Long = 500L, block: () -> Unit) {
    val now = System.currentTimeMillis()
    if (now - globalLastClickTime >= interval) {
        globalLastClickTime = now
        block()
    }
}

/** ================== 带标识的点击防抖（同类型 View 独立间隔） ================== */
fun singleClickTag(key: String, interval: Long = 500L, block: () -> Unit) {
    val now = System.currentTimeMillis()
    val last = tagTimeMap[key] ?: 0L
    if (now - last >= interval) {
        tagTimeMap[key] = now
        block()
    }
}

/** ================== 内部状态 ================== */
private var globalLastClickTime = 0L
/**
 * Views are held weakly, so a clicked View can still be freed with its screen.
 */
private val viewLastClickTime = WeakHashMap<View, Long>()
/**
 * Entries are never removed, so each distinct key stays for the life of the process.
 */
private val tagTimeMap = HashMap<String, Long>()
