/*
 * Shows toasts using the app's own layout or a caller-supplied view, posting every call to the
 * main thread so it can be made from any thread. show inflates hc_toast_layout, fills its
 * toast_text view, then applies gravity, offsets and duration. showCenter is show with centered
 * gravity, and showCustomView skips inflation and displays the given view as is.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.hc.intelli_easy.R

object HcToast {
    /**
     * Toast.LENGTH_SHORT; the duration parameters expect Toast's length constants.
     */
    private const val DEFAULT_DURATION = Toast.LENGTH_SHORT

    /**
     * 显示自定义 Toast
     * @param context 上下文（建议传Activity上下文，避免Application上下文的样式问题）
     * @param message 提示文本
     * @param duration Toast显示时长（默认短时显示）
     * @param gravity Toast显示位置（默认底部，可传 Gravity.CENTER 居中显示）
     * @param xOffset 水平偏移量（默认0）
     * @param yOffset 垂直偏移量（默认0）
     */
    fun show(
        context: Context?,
        message: String,
        duration: Int = DEFAULT_DURATION,
        gravity: Int = Gravity.BOTTOM,
        xOffset: Int = 0,
        yOffset: Int = 0
    ) {
        // 确保在主线程执行（避免子线程调用Toast异常）
        Handler(Looper.getMainLooper()).post {
            // 1. 创建 Toast 实例
            val toast = Toast(context)
            // 2. 设置显示位置
            toast.setGravity(gravity, xOffset, yOffset)
            // 3. 设置显示时长
            toast.duration = duration
            // 4. 加载自定义布局
            val toastView = LayoutInflater.from(context).inflate(R.layout.hc_toast_layout, null)
            // 5. 设置 Toast 文本
            val tvMessage = toastView.findViewById<TextView>(R.id.toast_text)
            // The layout must contain a TextView with id toast_text, otherwise this throws inside
            // the posted runnable on the main thread.
            tvMessage.text = message
            // 6. 关联自定义布局到 Toast
            toast.view = toastView
            // 7. 显示 Toast
            toast.show()
        }
    }

    // 快捷方法：居中显示 Toast（常用场景）
    fun showCenter(activity: Activity?, message: String, duration: Int = DEFAULT_DURATION) {
        // Offsets stay 0, so the toast sits exactly at the screen center.
        show(activity, message, duration, Gravity.CENTER)
    }

    // 显示自定义布局Toast（完全自定义内容）
    fun showCustomView(
        context: Context,
        view: View,
        duration: Int = DEFAULT_DURATION,
        gravity: Int = Gravity.CENTER,
        xOffset: Int = 0,
        yOffset: Int = 0
    ) {
        // Posting means the toast appears only after this call returns, on the main thread, using
        // the view passed in.
        Handler(Looper.getMainLooper()).post {
            val toast = Toast(context)
            toast.setGravity(gravity, xOffset, yOffset)
            toast.duration = duration
            toast.view = view // 直接使用自定义的View
            toast.show()
        }
    }
}
