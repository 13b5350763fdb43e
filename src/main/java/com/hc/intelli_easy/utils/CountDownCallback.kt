/*
 * Single callback fired when a countdown reaches its end.
 */
package com.hc.intelli_easy.utils

/**
 * 倒计时完成回调接口
 */
interface CountDownCallback {
    fun onCountDownFinish()
}
