/*
 * Decides whether the bottom navigation shows tappable keys or runs in gesture mode, and reports
 * the key bar height in pixels. The gesture check reads one system setting, picked by the first
 * substring match on the lowercased device brand. When that check says gestures are on, the
 * tappable-element inset is ignored and the results are false and 0. Otherwise a bottom tappable
 * inset above 0 counts as key navigation. The decor view must already have root insets, so calls
 * made before it is attached give false and 0.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.View

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object NavigationBarUtil {

    /**
     * 判断系统手势开关，是否开启手势模式
     */
    private fun isSystemGestureMode(context: Context): Boolean {
        val manufacturer = Build.BRAND.lowercase()
        val resolver = context.contentResolver

        // A missing setting key returns the default 0, which gives false. Any exception also gives
        // false, so in both cases the inset check alone decides.
        return try {
            when {
                // 小米全面屏手势
                manufacturer.contains("xiaomi") || manufacturer.contains("redmi") -> {
                    val gestureHide = Settings.Global.getInt(
                        resolver, "force_fsg_nav_bar", 0) == 1
                    gestureHide
                }

                // 华为全面屏手势
                manufacturer.contains("huawei") || manufacturer.contains("honor") -> {
                    Settings.Global.getInt(
                        resolver, "navigationbar_is_min", 0) == 1
                }

                // OPPO/vivo/realme 同源系统
                manufacturer.contains("oppo") || manufacturer.contains("vivo") || manufacturer.contains("realme") -> {
                    Settings.Secure.getInt(
                        resolver, "navigation_gesture_type", 0) == 2
                }

                // 三星 OneUI
                manufacturer.contains("samsung") -> {
                    Settings.Global.getInt(
                        resolver, "navigationbar_hide_bar_enabled", 0) == 1
                }

                // 原生 Android 手势
                else -> {
                    Settings.Secure.getInt(
                        resolver, "navigation_mode", 0) == 2  // 0=三键, 1=双键, 2=全面屏手势
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取三键导航栏高度（全面屏手势模式返回0）
     */
    fun getThreeKeyNavHeight(activity: Activity): Int {
        // The height is 0 both in gesture mode and when no insets exist yet, so callers can use a
        // single value for the bar's presence and its size.
        if (!isShowThreeKeyNav(activity)) return 0

        val rootView = activity.window.decorView
        val insets = ViewCompat.getRootWindowInsets(rootView) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
    }

    /**
     * 判断是否展示三键导航栏（全面屏手势模式返回false）
     */
    fun isShowThreeKeyNav(activity: Activity): Boolean {
        if (isSystemGestureMode(activity)) return false

        val rootView: View = activity.window.decorView
        val insets = ViewCompat.getRootWindowInsets(rootView) ?: return false
        val bottom = insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
        return bottom > 0
    }

    /**
     * 监听导航栏变化（如切换手势/三键）
     */
    fun watchNavChange(act : Activity,callback: (isShowThreeKeyNav: Boolean, navHeight: Int) -> Unit) {
        ViewCompat.setOnApplyWindowInsetsListener(act.window.decorView) { _, insets ->
            val navHeight = insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
            // Applies the same rule as isShowThreeKeyNav, but to the insets passed to the
            // listener, so the callback sees each new layout. Setting this listener replaces any
            // listener already on the decor view. Returning the insets unconsumed lets child views
            // still receive them.
            val showThreeKey = !isSystemGestureMode(act) && navHeight > 0
            callback(showThreeKey, navHeight)
            insets
        }
    }
}
