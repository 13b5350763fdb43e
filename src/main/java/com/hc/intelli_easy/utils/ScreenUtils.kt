package com.hc.intelli_easy.utils

import android.annotation.SuppressLint

import com.hc.intelli_easy.init.GlobalContext

object ScreenUtils {

    /**
     * @brief 获取状态栏高度（统一使用系统资源获取方式）
     * @return Double 状态栏高度（像素值，无法获取时返回0.0）
     */
    @SuppressLint("InternalInsetResource")
    fun getStatusBarHeight(): Double {
        val context = GlobalContext.context
        // Returns 0 when the resource is absent, which leads to the 0.0 fallback.
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            context.resources.getDimensionPixelSize(resourceId).toDouble()
        } else {
            0.0
        }
    }

    /**
     * @brief 将物理像素转换为无单位像素（dp）
     * @param pxValue 物理像素值【单位：像素】
     * @return Double 转换后的dp值【单位：dp】
     */
    fun pxToDp(pxValue: Int): Double {
        // 正确的dp转像素公式：px = dp * density
        // 因此这里应该是：dp = px / density
        val scale = GlobalContext.context.resources.displayMetrics.density
        // Float division keeps the fraction: 301 px at density 3.0 gives about 100.33.
        return (pxValue / scale).toDouble()
    }
    /**
     * @brief 将物理像素转换为无单位像素（dp），结果取整
     * @param pxValue 物理像素值【单位：像素】
     * @return Int 转换后的dp值【单位：dp】
     */
    fun pxToDpInt(pxValue: Int): Int {
        // 正确的dp转像素公式：px = dp * density
        // 因此这里应该是：dp = px / density
        val scale = GlobalContext.context.resources.displayMetrics.density
        // toInt truncates toward zero: 301 px at density 3.0 gives 100, and 299 px gives 99.
        return (pxValue / scale).toInt()
    }


    /**
     * @brief 获取安全区域底部高度
     * @return Double 固定返回0.0
     */
    fun getSafeAreaBottomHeight(): Double {
        // 安卓默认返回0
        return 0.0
    }
}
