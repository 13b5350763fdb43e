/*
 * Passes the caller's callback to MouthCameraActivity through a process-wide field rather than the
 * Intent. startMouthDetection stores the callback, replacing any earlier one, and opens the
 * screen. Each notify method invokes the callback at most once and then clears it.
 */
package com.hc.intelli_easy.utils.mouthcamera

import android.app.Activity
import android.content.Intent

object MouthDetectionHelper {

    // 静态变量保存回调
    private var currentCallback: MouthDetectionCallback? = null

    /**
     * 启动嘴巴检测
     * @param activity 当前Activity
     * @param callback 结果回调
     */
    fun startMouthDetection(activity: Activity, callback: MouthDetectionCallback) {
        // 1. 静态变量保存回调
        currentCallback = callback
        // 2. 跳转到检测页面，无需传递回调参数
        val intent = Intent(activity, MouthCameraActivity::class.java)
        activity.startActivity(intent)
    }

    // ===== 内部方法：通知结果 =====
    /** 获取当前回调 */
    internal fun getCurrentCallback(): MouthDetectionCallback? = currentCallback

    /** 通知成功 */
    internal fun notifySuccess(imagePath: String) {
        currentCallback?.onSuccess(imagePath)
        // Clearing it means a second result for the same launch reaches no one.
        currentCallback = null
    }

    /** 通知错误 */
    internal fun notifyError(errorMsg: String) {
        currentCallback?.onError(errorMsg)
        currentCallback = null
    }

    /** 通知取消 */
    internal fun notifyCancel() {
        currentCallback?.onCancel()
        currentCallback = null
    }

    /** 手动设置回调 */
    internal fun setCurrentCallback(callback: MouthDetectionCallback?) {
        currentCallback = callback
    }
}
