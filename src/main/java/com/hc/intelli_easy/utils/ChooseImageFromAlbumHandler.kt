/*
 * Lets a Flutter caller pick images from the device gallery and returns local copies of them as
 * file paths. Construction registers this object as the host activity's result callback, asks
 * PermissionHandler for gallery access, then launches the first picker intent that resolves. The
 * activity's result and permission callbacks come back here. The result handler reads up to
 * maxCount URIs, rejects the batch if any item is not an image, copies each item into app storage,
 * and replies once through the MethodChannel.Result with a code/msg/files map. The callback is
 * unregistered on denial, when no picker resolves, and after any gallery result.
 */
package com.hc.intelli_easy.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import com.hc.intelli_easy.flutter_boot.CustomFlutterBoostActivity
import com.hc.intelli_easy.webview.handler.PermissionHandler
import com.hc.intelli_easy.webview.inter.CheckGalleryPermissionListener
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

/**
 * maxCount caps how many picked items are read, and a value above 1 also asks the picker for
 * multi-select.
 */
class ChooseImageFromAlbumHandler(
    private val activity: Activity,
    private val result: MethodChannel.Result,
    private val maxCount: Int
) : BridgeActivityResultCallback {

    companion object {
        private const val TAG = "ChooseImageFromAlbumHandler"
        /**
         * Every picker launch uses this code, and onActivityResult ignores results that carry any
         * other code.
         */
        const val REQUEST_GALLERY = 3003
    }

    private lateinit var permissionHandler: PermissionHandler

    init {
        // Registration comes first so the activity already holds this callback before the
        // permission request or picker launch. The permission check runs last because granting it
        // may open the picker at once.
        registerActivityCallback()
        permissionHandler = PermissionHandler(activity)
        checkGalleryPermissionAndOpen()
    }

    /** -------- 原生权限申请 -------- */
    private fun checkGalleryPermissionAndOpen() {
        permissionHandler.checkGalleryPermission(object : CheckGalleryPermissionListener {
            override fun onAllowed() = openAlbum()
            override fun onDenied(message: String) {
                // A denial replies with code -1 and the handler's message, and no picker is
                // opened.
                sendResult(-1, message, emptyList())
                unregisterActivityCallback()
            }
        })
    }

    /** -------- 打开相册 -------- */
    private fun openAlbum() {
        // Candidate gallery apps, tried in this order; the first one installed that handles the
        // pick intent is used.
        val prioritizedGalleryApps = listOf(
            "com.google.android.apps.photos",    // Google 相册
            "com.samsung.android.app.gallery",   // 三星相册
            "com.sec.android.gallery3d",         // 三星相册
            "com.miui.gallery",                  // 小米相册
            "com.huawei.gallery",                // 华为相册
            "com.huawei.android.launcher",       // 华为桌面
            "com.oppo.gallery3d",                // OPPO相册
            "com.vivo.gallery",                  // VIVO相册
            "com.lenovo.leos.gallery",           // 联想相册
            "com.zui.gallery",                   // ZUI相册
            "com.transsion.gallery3d",           // 传音相册（TECNO, itel, Infinix）
            "com.meizu.flyme.gallery",           // 魅族相册
            "com.nubia.gallery3d",               // 努比亚相册
            "com.oneplus.gallery",               // 一加相册
            "com.realme.gallery3d"               // realme相册
        )

        // setPackage pins each attempt to one app, so resolveActivity succeeds only if that app is
        // installed. An exception just moves on to the next candidate.
        for (packageName in prioritizedGalleryApps) {
            try {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    type = "image/*"
                    setPackage(packageName)
                    // Besides the standard EXTRA_ALLOW_MULTIPLE, the limit is also sent under
                    // several other extra keys. A picker that ignores them can return more items,
                    // which onActivityResult trims.
                    if (maxCount > 1) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        putExtra("android.intent.extra.MAX_MULTI_SELECT", maxCount)
                        putExtra("maxCount", maxCount)
                        putExtra("count", maxCount)
                    }
                }
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivityForResult(intent, REQUEST_GALLERY)
                    return
                }
            } catch (_: Exception) {
            }
        }

        // 回退1：系统默认选择器（允许选择）
        val defaultPickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
            if (maxCount > 1) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                putExtra("android.intent.extra.MAX_MULTI_SELECT", maxCount)
            }
        }
        // With no package set, any app that handles image ACTION_PICK can resolve this intent.
        if (defaultPickIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(defaultPickIntent, REQUEST_GALLERY)
            return
        }

        // 回退2：文档选择器
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            // No count limit is sent here, so trimming in onActivityResult is the only cap.
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
        }
        if (getContentIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(getContentIntent, REQUEST_GALLERY)
        } else {
            // No picker will ever return a result, so the reply and unregistering happen here.
            sendResult(-1, "未找到可用相册", emptyList())
            unregisterActivityCallback()
        }
    }

    /** -------- 回调识别 -------- */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes fall through and leave the callback registered.
        if (requestCode == REQUEST_GALLERY) {
            try {
                // A cancel or empty result gets code 0, kept apart from the -1 failure codes.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uriList = mutableListOf<Uri>()
                    if (data.clipData != null) {
                        // Multi-select results arrive in clipData and are trimmed to maxCount:
                        // with maxCount 3 and 5 items, only the first 3 are read. Items with a
                        // null URI are skipped.
                        val itemCount = data.clipData!!.itemCount.coerceAtMost(maxCount)
                        for (i in 0 until itemCount) {
                            data.clipData!!.getItemAt(i).uri?.let { uriList.add(it) }
                        }
                    } else {
                        // A single selection arrives as data.data instead.
                        data.data?.let { uriList.add(it) }
                    }
                    processSelectedImages(uriList)
                } else {
                    sendResult(0, "用户取消选择", emptyList())
                }
            } finally {
                // Runs even if processing throws, so the activity never keeps a finished handler.
                unregisterActivityCallback()
            }
        }
    }

    /** -------- 处理图片 -------- */
    private fun processSelectedImages(uris: List<Uri>) {
        if (uris.isEmpty()) { sendResult(-1, "未选择图片", emptyList()); return }
        val imageUris = mutableListOf<Uri>()
        var hasNonImage = false
        for (uri in uris) {
            // A null MIME type counts as non-image. One such item rejects the whole selection
            // rather than being filtered out.
            val mime = activity.contentResolver.getType(uri)
            if (mime != null && mime.startsWith("image/")) imageUris.add(uri) else hasNonImage = true
        }
        if (hasNonImage) {
            HcToast.showCenter(activity, "暂不支持选择非图片文件")
            sendResult(-1, "暂不支持选择非图片文件", emptyList())
            return
        }

        // Items that fail to copy are dropped, so a partial batch still succeeds: 3 picked with 1
        // failing gives 2 files with code 0.
        val compressedFiles = imageUris.mapNotNull { uri -> copyUriToTempFile(uri) }

        if (compressedFiles.isEmpty()) { sendResult(-1, "图片处理失败", emptyList()); return }

        val fileList = compressedFiles.map { file ->
            mapOf("filePath" to file.absolutePath, "fileName" to file.name)
        }
        sendResult(0, "success", fileList)
    }

    /**
     * Copies raw bytes with no re-encoding and returns null when the stream can't be opened or any
     * step throws. createTempFile adds a unique suffix after the timestamp prefix, so copies made
     * in the same second don't collide. The .jpg suffix is used whatever the real type is.
     */
    private fun copyUriToTempFile(uri: Uri): File? {
        return try {
            activity.contentResolver.openInputStream(uri)?.use { input ->
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val tempFile = File.createTempFile("IMG_${timeStamp}_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES))
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
                tempFile
            }
        } catch (_: Exception) {
            null
        }
    }

    /** -------- 发送结果 -------- */
    private fun sendResult(code: Int, msg: String, files: List<Map<String, String>>) {
        // Any exception from result.success is swallowed, so a failed reply is silent.
        try {
            val response = mapOf(
                "code" to code,
                "msg" to msg,
                "files" to files
            )
            result.success(response)
        } catch (_: Exception) {
        }
    }

    /** -------- 生命周期 -------- */
    private fun registerActivityCallback() {
        // Only this activity type holds a result callback; for any other activity nothing is
        // registered.
        if (activity is CustomFlutterBoostActivity) {
            activity.setActivityResultCallback(this)
        }
    }

    private fun unregisterActivityCallback() {
        // The slot is cleared only if it still holds this object, so a newer handler registered
        // since then keeps its slot.
        if (activity is CustomFlutterBoostActivity &&
            activity.getActivityResultCallback() == this) {
            activity.setActivityResultCallback(null)
        }
    }

    /** -------- 权限回调 -------- */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // PermissionHandler turns these results into the onAllowed or onDenied calls above.
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
