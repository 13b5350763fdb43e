/*
 * Sends one impression report for a home ad popup through a new AppNetworkRepository.
 */
package com.hc.intelli_easy.utils

import android.util.Log
import com.hc.intelli_easy.network.AppNetworkRepository

/**
 * 启动弹窗 impression 上报（静默，失败不影响 UI）。
 */
internal suspend fun reportHomeAdImpressionSafely(
    popupId: String,
    popupTitle: String,
    popupType: String,
) {
    try {
        AppNetworkRepository().reportHomeAdImpression(
            popupId,
            popupTitle,
            popupType,
        )
    } catch (error: Exception) {
        // An Exception from the report is only logged with its message, so it does not reach the
        // caller.
        Log.w("DialogUtils", "reportHomeAdImpression failed: ${error.message}")
    }
}
