/*
 * Measures the soft keyboard's height with a zero-width, full-height, transparent PopupWindow that
 * resizes with the input method. On each global layout, it compares the popup's visible frame with
 * the screen height, treats small gaps as no keyboard, and reports only changed values through
 * onHeightChanged. start must be called while the activity's window can show a popup, and failures
 * there are only logged. stop removes the listener, dismisses the popup and reports 0 if the last
 * value was not 0.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow

/**
 * 使用一个透明的 PopupWindow 监听布局变化，计算软键盘高度
 */
class KeyboardHeightObserver(private val activity: Activity) : PopupWindow(), ViewTreeObserver.OnGlobalLayoutListener {

    companion object {
        private const val TAG = "KeyboardHeightObserver"
        /**
         * Gaps under 120dp are reported as 0. At density 3 the threshold is 360px, so a 150px gap
         * gives 0.
         */
        private const val NO_KEYBOARD_THRESHOLD_DP = 120
    }

    var onHeightChanged: ((Int) -> Unit)? = null

    private val popupView: View = FrameLayout(activity)

    /**
     * The sentinel makes the first layout always report, even a height of 0.
     */
    private var lastHeightPx = Int.MIN_VALUE

    init {
        contentView = popupView
        // With adjust-resize and the input method needed, the popup's visible frame shrinks when
        // the keyboard shows, and that shrink is what gets measured.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        inputMethodMode = INPUT_METHOD_NEEDED
        // Zero width and no touch handling keep the popup from covering or catching input on the
        // activity.
        width = 0
        height = FrameLayout.LayoutParams.MATCH_PARENT
        isFocusable = false
        isTouchable = false
        isOutsideTouchable = false
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun onGlobalLayout() {
        try {
            val r = Rect()
            popupView.getWindowVisibleDisplayFrame(r)
            val screenHeight = activity.resources.displayMetrics.heightPixels
            // For example, a screen height of 2400 and a frame bottom of 1500 give 900px. Negative
            // gaps are clamped to 0.
            var heightPx = screenHeight - r.bottom
            if (heightPx < 0) heightPx = 0

            val thresholdPx = (NO_KEYBOARD_THRESHOLD_DP * activity.resources.displayMetrics.density).toInt()
            if (heightPx < thresholdPx) heightPx = 0

            // Repeated layouts with the same height do not call back again.
            if (heightPx != lastHeightPx) {
                lastHeightPx = heightPx
                onHeightChanged?.invoke(heightPx)
            }
        } catch (e: Exception) {
            Log.e(TAG, "onGlobalLayout failed: ${e.message}")
        }
    }

    fun start() {
        try {
            val parent = activity.window.decorView.rootView
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0)
            popupView.viewTreeObserver.addOnGlobalLayoutListener(this)
        } catch (e: Exception) {
            Log.e(TAG, "start failed: ${e.message}")
        }
    }

    fun stop() {
        try {
            popupView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        } catch (e: Exception) {}
        try {
            if (isShowing) {
                dismiss()
            }
        } catch (e: Exception) {}
        // This also fires when no layout ever ran, because the sentinel is not 0.
        if (lastHeightPx != 0) {
            lastHeightPx = 0
            onHeightChanged?.invoke(0)
        }
    }
}
