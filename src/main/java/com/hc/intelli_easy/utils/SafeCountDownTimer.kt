/*
 * Runs a single delayed callback on the main thread and drops it when the bound lifecycle is
 * destroyed. create registers an observer whose ON_DESTROY calls cancel. start removes any pending
 * message and posts a new one after the current delay; when it fires, onCountDownFinish runs. Call
 * setDelayMs before start, because a message already queued keeps its old delay.
 */
package com.hc.intelli_easy.utils

import android.os.Handler
import android.os.Looper
import android.os.Message

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import java.lang.ref.WeakReference

/**
 * 销毁后自动取消的倒计时工具类
 */
class SafeCountDownTimer private constructor(
    private val weakTarget: WeakReference<Any?>,
    private val callback: CountDownCallback
) {

    /**
     * The handler holds the timer only weakly, so a queued message does not keep the timer
     * reachable. If the timer is collected first, the message is dropped.
     */
    private val mainHandler = SafeHandler(this)
    private var delayTime = DEFAULT_30S

    // Lifecycle 监听（销毁时取消倒计时）
    private val lifeObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            cancel()
        }
    }

    companion object {
        private const val MSG_COUNT_DOWN = 10001

        /** 底层默认 30s */
        const val DEFAULT_30S = 30_000L

        /**
         * 创建并绑定生命周期销毁自动取消
         * @param lifecycle 需要绑定的 lifecycle
         */
        fun create(lifecycle: Lifecycle, callback: CountDownCallback): SafeCountDownTimer {
            val target = WeakReference<Any?>(lifecycle)
            val timer = SafeCountDownTimer(target, callback)
            lifecycle.addObserver(timer.lifeObserver)
            return timer
        }
    }

    /**
     * 取消倒计时
     */
    fun cancel() {
        mainHandler.removeMessages(MSG_COUNT_DOWN)
    }

    /**
     * 设置倒计时时长（毫秒）
     */
    fun setDelayMs(delay: Long): SafeCountDownTimer {
        this.delayTime = delay
        return this
    }

    /**
     * 启动倒计时
     */
    fun start() {
        // Calling start twice leaves only one pending message, and the countdown restarts from the
        // full delay.
        cancel() // 防止重复启动
        mainHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, delayTime)
    }

    /**
     * 主线程 Handler 防泄漏
     */
    class SafeHandler(timer: SafeCountDownTimer) :
        Handler(Looper.getMainLooper()) {

        private val weakTimer = WeakReference(timer)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val timer = weakTimer.get() ?: return
            if (msg.what == MSG_COUNT_DOWN) {
                timer.callback.onCountDownFinish()
            }
        }
    }
}
