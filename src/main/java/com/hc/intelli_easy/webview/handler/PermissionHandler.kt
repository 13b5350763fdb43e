/*
 * Wraps Android runtime permission checks for one Activity. Each check method stores the caller's
 * callback and runs it at once when PermissionUtil reports the permissions held. Otherwise it
 * shows a DialogUtils explanation dialog whose confirm button sends the system request with a
 * fixed request code. The Activity must forward its results into onRequestPermissionsResult, which
 * uses the request code to pick the stored callback on grant or to run handlePermissionDenied on
 * denial. Each permission kind keeps only one stored callback, so a second check of the same kind
 * before the result arrives replaces the first.
 */
package com.hc.intelli_easy.webview.handler

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.utils.PermissionUtil
import com.hc.intelli_easy.webview.inter.CheckCameraPermissionListener
import com.hc.intelli_easy.webview.inter.CheckGalleryPermissionListener
import com.hc.intelli_easy.webview.inter.CheckRecordAudioPermissionListener
import com.hc.intelli_easy.webview.inter.CheckStoragePermissionListener

/**
 * 权限处理器
 * 封装各种权限请求逻辑
 */
class PermissionHandler(private val activity: Activity) {

    /**
     * Each distinct request code routes a system result back to the matching stored callback in
     * onRequestPermissionsResult; another request in the same Activity that reused one of these
     * codes would trigger these callbacks too.
     */
    companion object {
        const val REQUEST_CAMERA_PERMISSION = 1001
        const val REQUEST_GALLERY_PERMISSION = 1002
        const val REQUEST_RECORD_AUDIO_PERMISSION = 1003
        const val REQUEST_STORAGE_PERMISSION = 1004
        const val REQUEST_BLUETOOTH_PERMISSION = 1005
        const val REQUEST_NOTIFICATION_PERMISSION = 1006
    }

    /**
     * Holds the latest callback for each permission kind so it can run after the asynchronous
     * system result; every check call overwrites it, even when the permission is already held.
     */
    private var cameraCallback: (() -> Unit)? = null
    private var galleryCallback: (() -> Unit)? = null
    private var recordAudioCallback: (() -> Unit)? = null
    private var storageCallback: (() -> Unit)? = null
    private var bluetoothCallback: (() -> Unit)? = null

    /** 处理权限被拒绝逻辑 */
    private fun handlePermissionDenied(permissionName: String, perms: List<String>?, callback: Any? = null) {
        // The listener is notified only when callback implements one of the four listener
        // interfaces; any other value, including null, skips this and goes straight to the
        // permanent-denial check.
        val message = "$permissionName 被拒绝"
        when (callback) {
            is CheckCameraPermissionListener -> callback.onDenied(message)
            is CheckGalleryPermissionListener -> callback.onDenied(message)
            is CheckRecordAudioPermissionListener -> callback.onDenied(message)
            is CheckStoragePermissionListener -> callback.onDenied(message)
        }
        // A null denied list becomes an empty array, so the permanent-denial check then receives
        // no permissions.
        val permissions = perms?.toTypedArray() ?: arrayOf()
        // Once a permission is permanently denied the system no longer shows its own prompt, so
        // the only route offered is this app's details page in system settings, opened with
        // ACTION_APPLICATION_DETAILS_SETTINGS and a package URI built from packageName.
        if (PermissionUtil.somePermissionPermanentlyDenied(activity, *permissions)) {
            DialogUtils.showConfirmDialog(
                context = activity,
                title = "权限被拒绝",
                content = "$permissionName 已被永久拒绝，请前往系统设置页面手动开启权限",
                confirmText = "去设置",
                cancelText = "取消",
                onConfirm = {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", activity.packageName, null)
                    intent.data = uri
                    activity.startActivity(intent)
                }
            )
        }
    }

    /**
     * 显示权限请求对话框
     */
    private fun showPermissionDialog(
        title: String,
        content: String,
        requestCode: Int,
        vararg permissions: String
    ) {
        // Only the confirm action sends the system request; no cancel action is passed here, so if
        // the user declines, no result arrives and the stored callback does not run.
        DialogUtils.showConfirmDialog(
            context = activity,
            title = title,
            content = content,
            confirmText = "确定",
            cancelText = "取消",
            onConfirm = {
                PermissionUtil.requestPermissions(activity, requestCode, *permissions)
            }
        )
    }

    /**
     * 检查并请求蓝牙权限
     */
    fun checkBluetoothPermission(callback: () -> Unit) {
        bluetoothCallback = callback
        // Android 12 replaced BLUETOOTH and BLUETOOTH_ADMIN with the runtime SCAN, ADVERTISE and
        // CONNECT permissions, so each version checks only its own set.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT,
        ) else arrayOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        // The callback runs synchronously when hasPermissions accepts the whole version-specific
        // set; otherwise that same set is requested under REQUEST_BLUETOOTH_PERMISSION.
        if (PermissionUtil.hasPermissions(activity, *permissions)) {
            callback.invoke()
        } else {
            // On denial the bluetooth path passes no listener to handlePermissionDenied, so the
            // caller is not told, apart from the settings dialog on permanent denial.
            showPermissionDialog(
                title = "蓝牙权限申请",
                content = "为了您能顺利使用录音卡应用的各项功能，包括控制录音设备（开启、暂停、结束）、传输录音状态、实时返回音频流以及录音文件同步，“恒智易”需要您开启蓝牙权限。",
                requestCode = REQUEST_BLUETOOTH_PERMISSION,
                permissions = *permissions
            )
        }
    }

    /**
     * 检查并请求相机权限
     */
    fun checkCameraPermission(callback: () -> Unit) {
        cameraCallback = callback
        // CAMERA alone is checked; when it is held, the stored callback is not needed, but it is
        // still kept.
        if (PermissionUtil.hasPermissions(activity, Manifest.permission.CAMERA)) {
            callback.invoke()
        } else {
            showPermissionDialog(
                title = "相机权限申请",
                content = "为了您能顺利使用拍照上传功能，\"恒智易\"需要您开启相机权限",
                requestCode = REQUEST_CAMERA_PERMISSION,
                Manifest.permission.CAMERA
            )
        }
    }

    /**
     * 检查并请求相册权限
     */
    fun checkGalleryPermission(callback: () -> Unit) {
        galleryCallback = callback

        // From Android 13 (TIRAMISU) the callback runs with no check or request;
        // READ_EXTERNAL_STORAGE is checked and requested only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            callback.invoke()
        } else {
            if (PermissionUtil.hasPermissions(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                callback.invoke()
            } else {
                showPermissionDialog(
                    title = "相册权限申请",
                    content = "为了您能顺利使用选择或保存图片、视频资源上传功能，\"恒智易\"需要您开启相册权限",
                    requestCode = REQUEST_GALLERY_PERMISSION,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * 检查并请求麦克风权限
     */
    fun checkRecordAudioPermission(callback: () -> Unit) {
        // RECORD_AUDIO is checked here; VoiceHandler's recording start is annotated as requiring
        // this permission.
        recordAudioCallback = callback
        if (PermissionUtil.hasPermissions(activity, Manifest.permission.RECORD_AUDIO)) {
            callback.invoke()
        } else {
            showPermissionDialog(
                title = "麦克风权限申请",
                content = "为了您能顺利使用发送语音消息功能，\"恒智易\"需要您开启麦克风权限",
                requestCode = REQUEST_RECORD_AUDIO_PERMISSION,
                Manifest.permission.RECORD_AUDIO
            )
        }
    }

    /**
     * 检查并请求存储权限
     */
    fun checkStoragePermission(callback: () -> Unit) {
        storageCallback = callback
        // From Android 10 (Q) the callback runs immediately; WRITE_EXTERNAL_STORAGE is checked and
        // requested only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            callback.invoke()
        } else {
            if (PermissionUtil.hasPermissions(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                callback.invoke()
            } else {
                showPermissionDialog(
                    title = "存储权限申请",
                    content = "为了您能顺利保存图片到相册，\"恒智易\"需要您开启存储权限",
                    requestCode = REQUEST_STORAGE_PERMISSION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            }
        }
    }

    /**
     * 检查通知权限
     */
    fun checkoutNotification(callback: (String) -> Unit) {
        // Reports a string status instead of running a plain callback: "1" when granted, "-2" when
        // declined or denied.
        notificationCallback = callback
        if (PermissionUtil.hasPermissions(activity, Manifest.permission.POST_NOTIFICATIONS)) {
            callback.invoke("1")
        } else {
            // The cancel button is hidden through cancelBtnVisible = false, leaving confirm as the
            // visible choice; onCancel still maps a cancel to "-2".
            DialogUtils.showConfirmDialog(
                context = activity,
                title = "通知权限申请",
                content = "为了您能及时收到重要消息通知，\"恒智易\"需要您开启通知权限",
                confirmText = "确定",
                cancelText = "取消",
                cancelBtnVisible = false,
                onConfirm = {
                    PermissionUtil.requestPermissions(
                        activity,
                        REQUEST_NOTIFICATION_PERMISSION,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                },
                onCancel = {
                    callback.invoke("-2")
                }
            )
        }
    }

    /**
     * Declared after its first use, which Kotlin allows for properties because initializers run at
     * construction; it is set by checkoutNotification and read when the notification result
     * arrives.
     */
    private var notificationCallback: ((String) -> Unit)? = null


    /**
     * 处理权限请求结果
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Raw results go to PermissionUtil with a callback object whose two methods switch on the
        // same request code; a code not defined in the companion matches neither switch and is
        // ignored.
        PermissionUtil.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            object : PermissionUtil.PermissionCallback {
                override fun onPermissionsGranted(
                    requestCode: Int,
                    grantedPermissions: List<String>?
                ) {
                    // On grant, the stored callback for that code runs; the safe calls mean a
                    // result with no earlier check does nothing.
                    when (requestCode) {
                        REQUEST_CAMERA_PERMISSION -> cameraCallback?.invoke()
                        REQUEST_GALLERY_PERMISSION -> galleryCallback?.invoke()
                        REQUEST_RECORD_AUDIO_PERMISSION -> recordAudioCallback?.invoke()
                        REQUEST_STORAGE_PERMISSION -> storageCallback?.invoke()
                        REQUEST_BLUETOOTH_PERMISSION -> bluetoothCallback?.invoke()
                        REQUEST_NOTIFICATION_PERMISSION -> notificationCallback?.invoke("1")
                    }
                }

                override fun onPermissionsDenied(
                    requestCode: Int,
                    deniedPermissions: List<String>?
                ) {
                    // On denial, camera, gallery, record audio and storage pass their stored
                    // callback into handlePermissionDenied; bluetooth and notification pass none.
                    when (requestCode) {
                        REQUEST_CAMERA_PERMISSION -> handlePermissionDenied("相机权限", deniedPermissions, cameraCallback)
                        REQUEST_GALLERY_PERMISSION -> handlePermissionDenied("存储权限", deniedPermissions, galleryCallback)
                        REQUEST_RECORD_AUDIO_PERMISSION -> handlePermissionDenied("录音权限", deniedPermissions, recordAudioCallback)
                        REQUEST_STORAGE_PERMISSION -> handlePermissionDenied("存储权限", deniedPermissions, storageCallback)
                        REQUEST_BLUETOOTH_PERMISSION -> handlePermissionDenied("蓝牙权限", deniedPermissions)
                        REQUEST_NOTIFICATION_PERMISSION -> {
                            handlePermissionDenied("通知权限", deniedPermissions)
                            // This runs after handlePermissionDenied, so a settings dialog may
                            // already be showing when the page receives "-2".
                            notificationCallback?.invoke("-2")
                        }
                    }
                }
            })
    }


}
