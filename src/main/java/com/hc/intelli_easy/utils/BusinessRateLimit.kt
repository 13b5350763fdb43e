/*
 * Limits repeated actions per business key: runIfPermit runs a block at most once per interval by
 * recording its last run time, and runNetIfIdle skips a suspend call while one for the same key is
 * running; resetBiz and clearAll wipe both shared maps.
 */
package com.hc.intelli_easy.utils

import android.os.Build
import androidx.annotation.RequiresApi

import java.util.concurrent.ConcurrentHashMap

/**
 * 分业务防抖 + 分业务网络互斥
 */
object BusinessRateLimit {
    // 默认冷却时间（500ms）
    const val DEFAULT_INTERVAL = 500L

    // 记录：业务key -> 最后一次成功执行时间
    private val timeRecord = ConcurrentHashMap<String, Long>()
    // 记录：正在进行的网络业务（互斥）
    private val runningBiz = ConcurrentHashMap<String, Boolean>()

    /**
     * 核心防抖：冷却时间内只执行1次
     */
    fun runIfPermit(
        bizKey: String,                  // 业务唯一标识
        interval: Long = DEFAULT_INTERVAL,
        block: () -> Unit
    ) {
        val now = System.currentTimeMillis()
        val lastTime = timeRecord[bizKey] ?: 0L

        // 冷却中 → 直接丢弃
        if (now - lastTime < interval) return

        // 更新时间，立即执行
        timeRecord[bizKey] = now
        // Example: with interval 500, a call at 1000 runs and records 1000, one at 1400 is dropped
        // (400 < 500) without touching the time, and one at 1500 runs.
        block()
    }

    /**
     * 网络互斥：同一业务不能同时发起第二个请求
     * 支持挂起函数 suspend
     */
    @RequiresApi(Build.VERSION_CODES.N)
    suspend fun runNetIfIdle(
        bizKey: String, // 业务唯一标识
        function: suspend () -> Unit) {
        // 正在请求中 → 丢弃
        if (runningBiz.getOrDefault(bizKey, false)) return

        // 标记开始
        runningBiz[bizKey] = true
        // The finally clears the key even when function throws or the coroutine is cancelled, so
        // the key is never left stuck.
        try {
            function()
        } finally {
            // 结束一定要释放（网络成功/失败都要）
            runningBiz.remove(bizKey)
        }
    }

    /**
     * 强制执行（不防抖）
     */
    fun forceRun(block: () -> Unit) {
        block()
    }

    /**
     * 重置某个业务限流
     */
    fun resetBiz(bizKey: String) {
        timeRecord.remove(bizKey)
        runningBiz.remove(bizKey)
    }

    /**
     * 清空所有限流
     */
    fun clearAll() {
        timeRecord.clear()
        runningBiz.clear()
    }
}
