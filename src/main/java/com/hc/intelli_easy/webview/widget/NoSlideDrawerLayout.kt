/*
 * Drawer layout whose drawers start locked closed and become swipeable only after
 * setSwipeEnabled(true), which switches the lock mode of both the START and END drawers. While
 * swiping is off, a gesture that starts within 20dp of either screen edge is neither intercepted
 * nor consumed by this layout, so it passes to the content below.
 */
package com.hc.intelli_easy.webview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout

class NoSlideDrawerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : DrawerLayout(context, attrs, defStyleAttr) {
    // 是否允许滑动
    private var isSwipeEnabled = false // 默认禁用滑动

    // 是否触摸到边缘区域
    private var isEdgeTouch = false

    init {
        // 默认禁用滑动
        lockDrawer()
    }

    private fun lockDrawer() {
        // 锁定侧边栏滑动
        setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, Gravity.START)
        setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED, Gravity.END)
    }

    // 解锁侧边栏滑动
    private fun unlockDrawer() {
        setDrawerLockMode(LOCK_MODE_UNLOCKED, Gravity.START)
        setDrawerLockMode(LOCK_MODE_UNLOCKED, Gravity.END)
    }

    fun isSwipeEnabled(): Boolean = isSwipeEnabled

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // 不允许滑动
        if (!isSwipeEnabled) {
            // 当事件到达边缘位置时，super.onInterceptTouchEvent(ev)不对事件处理，直接使事件传递到下层组件
            if (ev.action == MotionEvent.ACTION_DOWN) {
                // 记录触摸点是否在边缘区域（左侧或右侧）
                val x = ev.rawX
                val screenWidth = resources.displayMetrics.widthPixels

                // 边缘检测阈值为20dp
                val threshold = (20 * resources.displayMetrics.density).toInt()

                // Worked example: a density of 3 gives a 60 px threshold, so on a 1080 px wide
                // screen a down at rawX 40 or 1050 counts as an edge touch and rawX 500 does not.
                // The flag is kept for the rest of the gesture, until the next ACTION_DOWN.
                isEdgeTouch = (x < threshold) || (x > screenWidth - threshold)
            }

            // 如果是边缘触摸，直接返回false，不拦截事件
            if (isEdgeTouch) {
                return false
            }
        }

        // 默认交由父类处理
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // 边缘触摸且不允许滑动时，直接返回false，不消费事件
        if (!isSwipeEnabled && isEdgeTouch) {
            return false
        }

        return super.onTouchEvent(ev)
    }

    fun setSwipeEnabled(swipeEnabled: Boolean) {
        // The edge flag is only recomputed while swiping is off, and both touch overrides ignore
        // it while swiping is on.
        isSwipeEnabled = swipeEnabled
        // 根据是否启用滑动更新抽屉锁定模式
        if (swipeEnabled) {
            unlockDrawer() // 恢复滑动
        } else {
            lockDrawer() // 禁用滑动
        }
    }
}
