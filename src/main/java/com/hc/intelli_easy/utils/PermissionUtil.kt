package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runtime permission helpers: check, request, sort the result into granted and denied, and find
 * permissions the user has denied for good.
 */
object PermissionUtil {
    const val CAMERA_PERMISSION_REQUEST_CODE = 100

    interface PermissionCallback {
        fun onPermissionsGranted(requestCode: Int, grantedPermissions: List<String>?)
        fun onPermissionsDenied(requestCode: Int, deniedPermissions: List<String>?)
    }

    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun requestPermissions(activity: Activity, requestCode: Int, vararg permissions: String) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    /** Each callback runs only when its list is not empty. */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        callback: PermissionCallback
    ) {
        val granted = mutableListOf<String>()
        val denied = mutableListOf<String>()
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
        }
        if (granted.isNotEmpty()) callback.onPermissionsGranted(requestCode, granted)
        if (denied.isNotEmpty()) callback.onPermissionsDenied(requestCode, denied)
    }

    /** A denied permission whose rationale the system no longer shows was denied for good. */
    fun somePermissionPermanentlyDenied(activity: Activity, vararg permissions: String): Boolean =
        permissions.any {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }

    fun goToAppSettingPage(activity: Activity, requestCode: Int) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        activity.startActivityForResult(intent, requestCode)
    }
}
