/*
 * Opens or closes a DrawerLayout's start drawer from horizontal swipes anywhere on an Activity's
 * screen, except in a banned band near the bottom. The host forwards every event from
 * dispatchTouchEvent to onDispatchTouchEvent, which acts only while canSwipe is true and SpUtil
 * holds a non-empty token. It records the press point, decides on ACTION_UP from the total
 * displacement, and hands filtered move events to a GestureDetector whose fling callback applies
 * the same rules. The press coordinates are shared state written by both paths, and the screen and
 * band sizes are read lazily from display metrics on first use.
 */
package com.hc.intelli_easy.utils

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewConfiguration

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import kotlin.math.abs
import kotlin.math.absoluteValue

/**
 * swipeThreshold is in raw pixels, not dp. A swipe counts only if its horizontal distance exceeds
 * both this value and the vertical distance.
 */
class DrawerGestureHelper(
    private val drawerLayout: DrawerLayout,
    private val swipeThreshold: Int = 80 // 滑动触发阈值，可自定义
) {

    private lateinit var gestureDetector: GestureDetector
    private var touchStartX: Float = 0f
    private var touchStartY: Float = 0f
    /**
     * System touch slop in pixels: moves shorter than this horizontally bypass the band and
     * half-screen filters below.
     */
    private val touchSlop: Int by lazy {
        ViewConfiguration.get(drawerLayout.context).scaledTouchSlop
    }
    /**
     * Gates onDispatchTouchEvent and openDrawer, so while false even a direct openDrawer call does
     * nothing; closeDrawer ignores it.
     */
    private var canSwipe = true
    // 延迟初始化被禁区域参数（仅UI可用时初始化）
    private val screenHeight: Int by lazy {
        drawerLayout.resources.displayMetrics.heightPixels
    }
    private val screenWidth: Int by lazy {
        drawerLayout.resources.displayMetrics.widthPixels
    }
    /**
     * 50 dp in pixels, the lower edge of the banned band measured up from the screen bottom; at
     * density 3.0 it is 150 px.
     */
    private val bottom150dp: Int by lazy {
        (50 * drawerLayout.resources.displayMetrics.density).toInt()
    }
    /**
     * 300 dp in pixels, the upper edge of the band. At density 3.0 on a 2400 px tall screen, the
     * banned band spans y 1500 to 2250 inclusive.
     */
    private val bottom310dp: Int by lazy {
        (300 * drawerLayout.resources.displayMetrics.density).toInt()
    }

    /**
     * Building the detector here guarantees the lateinit field is set before any move event
     * reaches onTouchEvent, which would otherwise throw.
     */
    init {
        setupGestureDetector()
    }

    /**
     * 判断点击位置是否在底部50dp~300dp之间（被禁区域）
     */
    private fun isInBottomArea(clickY: Float): Boolean {
        // 底部50dp~300dp范围：Y坐标在 [屏幕高度-300dp, 屏幕高度-50dp] 之间
        return clickY >= (screenHeight - bottom310dp) && clickY <= (screenHeight - bottom150dp)
    }

    /**
     * 判断点击位置是否在左半侧（仅左半侧允许打开Drawer）
     */
    private fun isInLeftHalf(clickX: Float): Boolean {
        // Example: on a 1080 px wide screen, x up to and including 540.0 counts as the left half.
        return clickX <= screenWidth / 2f
    }
    private fun setupGestureDetector() {
        gestureDetector = GestureDetector(
            drawerLayout.context,
            object : GestureDetector.SimpleOnGestureListener() {

                // 记录按下坐标，并返回true使滑动检测生效
                override fun onDown(e: MotionEvent): Boolean {
                    touchStartX = e.x
                    touchStartY = e.y
                    // Returning true from onDown is what lets GestureDetector go on to report
                    // scrolls and flings for the gesture.
                    return true
                }

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // With no recorded down event there is no start point to measure from, so the
                    // fling is ignored.
                    if (e1 == null) return false
                    val diffX = e2.x - e1.x
                    val diffY = e2.y - e1.y

                    // Same test as the ACTION_UP path, but measured from e1 rather than from
                    // touchStartX/Y.
                    if (abs(diffX) > abs(diffY) && abs(diffX) > swipeThreshold) {
                        // 核心：滑动起点在底部50-300dp死区 → 禁止所有操作
                        if (isInBottomArea(e1.y)) {
                            return false
                        }
                        // A right fling that starts in the right half falls through to return
                        // false and leaves the drawer unchanged.
                        if (diffX > 0) {
                            // 向右滑：仅左半侧 + 非底部死区 → 打开Drawer
                            if (isInLeftHalf(e1.x)) {
                                openDrawer()
                                return true
                            }
                        } else {
                            // 向左滑：仅在非底部死区生效 → 关闭Drawer
                            closeDrawer()
                            return true
                        }
                    }
                    return false
                }
            }
        )
    }

    /**
     * 关闭侧边栏
     */
    fun closeDrawer() {
        // The check makes this a no-op on a closed drawer; canSwipe is not consulted, so closing
        // works even while swiping is disabled.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        }
    }

    /**
     * 处理返回键：如果侧边栏打开则关闭，返回true
     */
    fun handleBackPress(): Boolean {
        // 如果侧边栏打开，关闭 Drawer 并消费返回键
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // True tells the caller the back press was used up; false lets default back handling
            // run.
            closeDrawer()
            return true
        }
        return false
    }

    /**
     * 在 Activity 的 dispatchTouchEvent 中调用
     * @param event MotionEvent对象
     */
    fun onDispatchTouchEvent(event: MotionEvent) {
        if (!canSwipe) return
        // Without a stored token, no gesture reaches the drawer through this method.
        if (!SpUtil.getToken().isNullOrEmpty()){
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartX = event.x
                    // These coordinates feed both the ACTION_UP decision and the move filters
                    // below.
                    touchStartY = event.y
                }
                MotionEvent.ACTION_UP -> {
                    // 用松手坐标与按下坐标的差值判断滑动方向和距离
                    val diffX = event.x - touchStartX
                    val diffY = event.y - touchStartY
                    // Example with the default threshold 80: releasing 120 px right and 30 px down
                    // of the press counts as a swipe; 70 px right does not, however flat.
                    val isFling = diffX.absoluteValue > diffY.absoluteValue && diffX.absoluteValue > swipeThreshold

                    if (isFling) {
                        if (diffX > 0) {
                            // 右滑：判断按下坐标是否符合条件，这里和onFling一样要限制底部死区
                            if (!isInBottomArea(touchStartY) && isInLeftHalf(touchStartX)) {
                                openDrawer()
                            }
                        } else {
                            // 左滑：关闭Drawer
                            closeDrawer()
                        }
                    }
                }
            }
            // Only ACTION_MOVE reaches the detector; an early return skips it for that event.
            if (event.action == MotionEvent.ACTION_MOVE) {
                val diffX = event.x - touchStartX
                if (diffX.absoluteValue > touchSlop) {
                    // 关键：滑动起点在底部50-300dp死区直接返回，不拦截事件
                    if (isInBottomArea(touchStartY)) {
                        return
                    }
                    // A rightward move that began in the right half is not forwarded, while
                    // leftward moves pass from anywhere outside the band.
                    if (diffX > 0 && !isInLeftHalf(touchStartX)) {
                        return
                    }
                }
                gestureDetector.onTouchEvent(event)
            }
        }
    }

    /**
     * 打开侧边栏
     */
    fun openDrawer() {
        if (!canSwipe) return
        if (!drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    /**
     * 动态设置是否允许左右滑动打开/关闭 Drawer
     * @param canSwipe true：允许滑动；false：禁止滑动（仅可通过手动调用方法操作）
     */
    fun setCanSwipe(canSwipe: Boolean) {
        // The lock mode follows the flag, so the DrawerLayout's own edge drag matches it.
        // LOCK_MODE_LOCKED_CLOSED stops users dragging the drawer open, and openDrawer here also
        // refuses while the flag is false.
        this.canSwipe = canSwipe
        if (canSwipe) {
            // 允许滑动：解除锁定
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            // 禁止滑动：设置为锁定模式，同时屏蔽触摸拦截
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }
}
