/*
 * Reads the version name, the status-bar and bottom safe-area heights, and the Android ID,
 * returning each as a string. It also reports whether gesture navigation is on.
 */
package com.hc.intelli_easy.utils

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.hc.intelli_easy.init.GlobalContext

/**
 * Device facts handed to H5 pages and request headers; sizes are dp, as strings.
 */
object DeviceUtil {

    @JvmStatic
    fun getVersionName(): String {
        // Returns "" when no application context has been set or when the package lookup throws.
        val context = GlobalContext.getContext() ?: return ""
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Converts the status-bar height to whole dp before making it a string, whereas the safe-area
     * height below is only truncated to an int.
     */
    @JvmStatic
    fun getStatusBarHeight(): String = ScreenUtils.pxToDpInt(ScreenUtils.getStatusBarHeight().toInt()).toString()

    @JvmStatic
    fun getBottomSafeAreaHeight(): String = ScreenUtils.getSafeAreaBottomHeight().toInt().toString()

    /**
     * Needs GlobalContext to have been set, since getDeviceId takes a non-null Context.
     */
    @JvmStatic
    fun getDeviceIdNoContext(): String = getDeviceId(GlobalContext.getContext())

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getDeviceId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** True when the system navigation is full-screen gestures (navigation_mode 2). */
    @JvmStatic
    fun isGestureNavigationEnabled(context: Context): Boolean =
        Settings.Secure.getInt(context.contentResolver, "navigation_mode", 0) == 2
}
