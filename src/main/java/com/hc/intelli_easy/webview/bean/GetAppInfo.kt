/*
 * Parcelable snapshot of user and device info: callers must pass userName, token and userId, and
 * any omitted field defaults to a DeviceUtil reading.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import com.hc.intelli_easy.utils.DeviceUtil
import kotlinx.parcelize.Parcelize

/**
 * The DeviceUtil defaults are evaluated again on each construction that omits them.
 */
@Parcelize
data class GetAppInfo(
    val userName: String,
    val token: String?,
    val appVer: String = DeviceUtil.getVersionName(),
    val userId: String?,
    val statusBarHeight: String  = DeviceUtil.getStatusBarHeight(),
    val titleBarHeight: String = "0",
    val bottomSafeHeight: String = DeviceUtil.getBottomSafeAreaHeight(),
    val isYouthMode: String = "0",
    val deviceId: String = DeviceUtil.getDeviceIdNoContext(),
) : Parcelable
