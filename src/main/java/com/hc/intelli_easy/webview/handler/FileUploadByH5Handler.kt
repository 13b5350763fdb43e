/*
 * Lets a web page ask for a camera photo or gallery images and answers it through a JavaScript
 * callback whose payload holds local file-server URLs. openAlbum and openCamera bind the activity
 * and web view weakly, store one pending callback name and count in this singleton, call
 * LocalFileServer.touch(), and then launch a picker. On API 33 and above, album picks go through
 * registered Photo Picker launchers; other album picks and all camera shots use
 * startActivityForResult, so the host activity must forward results to onActivityResult. Picked
 * content is copied into temp .jpg files, and each file's path becomes a LocalFileServer URL. The
 * callback code is "1" for success, "0" for cancel or rejection and "-1" for failure; only one
 * request is pending at a time.
 */
package com.hc.intelli_easy.webview.handler

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.gson.Gson
import com.hc.intelli_easy.R
import com.hc.intelli_easy.utils.HcToast
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * H5 拍照 & 相册选图处理器：选中的图片以本地文件服务 URL 的形式回调给 H5。
 */
object FileUploadByH5Handler {

    private const val TAG = "FileUploadByH5Handler"

    /**
     * Request code for the camera intent; onActivityResult only handles results that carry this
     * code or REQUEST_GALLERY_H5.
     */
    const val REQUEST_CAMERA_H5 = 3001

    const val REQUEST_GALLERY_H5 = 3002

    /**
     * Dotted JavaScript function path for the request now in flight. When it is empty,
     * onActivityResult returns early and sendLocalCallback does nothing.
     */
    private var pendingCallbackName: String = ""

    /**
     * Stored by openAlbum without clamping, and only dispatchPickPictureIntent clamps it to at
     * least 1. It caps how many picked URIs are copied.
     */
    private var pendingMaxCount: Int = 1

    /**
     * Both launchers are null when registration failed or after unregisterPickers runs, and
     * openAlbum then falls back to intents.
     */
    private var singlePickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    private var multiPickerLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null

    /**
     * The activity the launchers were registered on, compared by identity in bind so the same
     * activity is never registered twice.
     */
    private var launcherActivity: ComponentActivity? = null

    /**
     * Set by createImageFile before the camera launches; read and then cleared when the camera
     * returns RESULT_OK.
     */
    private var pendingCameraFile: File? = null

    /**
     * Weak so the handler does not keep the screen alive; sendLocalCallback drops the result once
     * either reference is gone.
     */
    private var activityRef: WeakReference<ComponentActivity>? = null

    private var webViewRef: WeakReference<MyBridgeWebView>? = null

    /**
     * Streams the content URI into a new temp file named IMG_yyyyMMdd_HHmmss_ plus a random
     * createTempFile suffix, always ending in .jpg. It returns null if openInputStream gives null
     * or any step throws. Callers run it on Dispatchers.IO.
     */
    private fun copyUriToTempFile(activity: ComponentActivity, uri: Uri): File? {
        return try {
            val inputStream = activity.contentResolver.openInputStream(uri)
            inputStream?.use { input ->
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val imageFile = File.createTempFile("IMG_${timeStamp}_", ".jpg", storageDir)
                imageFile.outputStream().use { output -> input.copyTo(output) }
                imageFile
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Uses the same naming as copyUriToTempFile and records the file so onActivityResult knows
     * where the camera wrote. An IOException from createTempFile reaches
     * dispatchTakePictureIntent.
     */
    private fun createImageFile(activity: ComponentActivity): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("IMG_${timeStamp}_", ".jpg", storageDir).also {
            pendingCameraFile = it
        }
    }

    private fun dispatchPickPictureIntent(activity: ComponentActivity, maxCount: Int) {
        // For example, a maxCount of 0 or -3 becomes 1, so no multi-select extras are added.
        val safeMaxCount = maxOf(1, maxCount)
        // 优先尝试各厂商的系统相册应用
        val preferredPackages = listOf(
            "com.google.android.apps.photos",
            "com.samsung.android.app.gallery",
            "com.sec.android.gallery3d",
            "com.miui.gallery",
            "com.huawei.gallery",
            "com.huawei.android.launcher",
            "com.oppo.gallery3d",
            "com.vivo.gallery",
            "com.lenovo.leos.gallery",
            "com.zui.gallery",
            "com.transsion.gallery3d",
            "com.meizu.flyme.gallery",
            "com.nubia.gallery3d",
            "com.oneplus.gallery",
            "com.realme.gallery3d"
        )

        // Packages are tried in list order, and the first one that resolves is launched. An
        // exception for one package is swallowed and the next package is tried.
        for (pkg in preferredPackages) {
            try {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    type = "image/*"
                    setPackage(pkg)
                    if (safeMaxCount > 1) {
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, safeMaxCount)
                        // These two extra keys are only put on the package-targeted intents, not
                        // on the fallbacks below.
                        putExtra("maxCount", safeMaxCount)
                        putExtra("count", safeMaxCount)
                    }
                }
                if (intent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivityForResult(intent, REQUEST_GALLERY_H5)
                    return
                }
            } catch (_: Exception) {
            }
        }

        // Same ACTION_PICK without a package, so the system chooses any app that handles it.
        val fallbackIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
            type = "image/*"
            if (safeMaxCount > 1) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, safeMaxCount)
            }
        }

        if (fallbackIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(fallbackIntent, REQUEST_GALLERY_H5)
            return
        }

        // This is the last fallback; if nothing resolves, no picker opens and "-1" is sent.
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, safeMaxCount > 1)
        }
        if (getContentIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivityForResult(getContentIntent, REQUEST_GALLERY_H5)
        } else {
            // The pending name is cleared here, so any later gallery result is ignored by
            // onActivityResult.
            sendLocalCallback(pendingCallbackName, "-1", "")
            pendingCallbackName = ""
            scheduleServerShutdown()
        }
    }

    private fun dispatchTakePictureIntent(activity: ComponentActivity) {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app resolves or the file cannot be created, nothing is launched and no
        // callback is sent.
        intent.resolveActivity(activity.packageManager)?.also {
            val photoFile: File? = try {
                createImageFile(activity)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            photoFile?.also {
                // getUriForFile throws if no FileProvider with the authority
                // packageName.fileprovider covers the pictures directory.
                val photoURI: Uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    it
                )
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                activity.startActivityForResult(intent, REQUEST_CAMERA_H5)
            }
        }
    }

    /**
     * Does the same as scheduleServerShutdown: both only call LocalFileServer.touch().
     */
    private fun ensureServerStarted() {
        LocalFileServer.touch()
    }

    private fun getActivity(): ComponentActivity? {
        return activityRef?.get()
    }

    private fun getWebView(): MyBridgeWebView? {
        return webViewRef?.get()
    }

    /**
     * The callback name is captured before the coroutine starts, so a later request that replaces
     * the field cannot redirect this result. An empty list means the user cancelled and sends "0".
     * A missing activity, or no copies, sends "-1". For example, maxCount 3 and five picks copy
     * only the first three; the multi launcher itself allows at most 9.
     */
    private fun handlePhotoPickerResult(uris: List<Uri>) {
        if (uris.isNotEmpty()) {
            val activity = getActivity()
            val callbackName = pendingCallbackName
            CoroutineScope(Dispatchers.IO).launch {
            val files = activity?.let { act ->
                uris.take(pendingMaxCount).mapNotNull { copyUriToTempFile(act, it) }
            } ?: emptyList()
            if (files.isNotEmpty()) {
                saveToLocalAndCallback(files, callbackName)
            } else {
                sendLocalCallback(callbackName, "-1", "")
                scheduleServerShutdown()
            }
            }
        } else {
            sendLocalCallback(pendingCallbackName, "0", "")
            scheduleServerShutdown()
        }
    }

    /**
     * Single-pick version of handlePhotoPickerResult: null means cancelled, and one copied file
     * means success.
     */
    private fun handlePhotoPickerSingleResult(uri: Uri?) {
        if (uri != null) {
            val activity = getActivity()
            val callbackName = pendingCallbackName
            CoroutineScope(Dispatchers.IO).launch {
            val files = mutableListOf<File>()
            activity?.let { act ->
                copyUriToTempFile(act, uri)?.let { files += it }
            }
            if (files.isNotEmpty()) {
                saveToLocalAndCallback(files, callbackName)
            } else {
                sendLocalCallback(callbackName, "-1", "")
                scheduleServerShutdown()
            }
            }
        } else {
            sendLocalCallback(pendingCallbackName, "0", "")
            scheduleServerShutdown()
        }
    }

    /**
     * Registering directly on activityResultRegistry with a key does not tie the launchers to a
     * lifecycle, so they must be unregistered by hand, which unregisterPickers does. If either
     * registration throws, both are nulled so openAlbum uses intents.
     */
    private fun registerPickers(activity: ComponentActivity) {
        try {
            singlePickerLauncher = activity.activityResultRegistry.register(
                "h5_image_picker_single",
                ActivityResultContracts.PickVisualMedia()
            ) { uri ->
                handlePhotoPickerSingleResult(uri)
            }

            multiPickerLauncher = activity.activityResultRegistry.register(
                "h5_image_picker_multi",
                ActivityResultContracts.PickMultipleVisualMedia(9)
            ) { uris ->
                handlePhotoPickerResult(uris)
            }
            Log.d(TAG, "Photo Picker launchers registered")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register Photo Picker launchers", e)
            singlePickerLauncher = null
            multiPickerLauncher = null
        }
    }

    /**
     * For example, /data/IMG_1.jpg becomes baseUrl?path=%2Fdata%2FIMG_1.jpg, because URLEncoder
     * also encodes the slashes. Several files are joined with ";" into one string. Any exception
     * while building the string turns the whole result into "-1".
     */
    private fun saveToLocalAndCallback(tempFiles: List<File>, callbackName: String) {
        try {
            val baseUrl = LocalFileServer.getServerUrl()
            sendLocalCallback(
                callbackName,
                "1",
                tempFiles.joinToString(";") { file ->
                    val encodedPath = URLEncoder.encode(file.absolutePath, "UTF-8")
                    val url = "$baseUrl?path=$encodedPath"
                    Log.d(TAG, "saveToLocalAndCallback url=$url, exists=${file.exists()}, length=${file.length()}")
                    url
                }
            )
            scheduleServerShutdown()
        } catch (e: Exception) {
            e.printStackTrace()
            sendLocalCallback(callbackName, "-1", "")
            scheduleServerShutdown()
        }
    }

    private fun scheduleServerShutdown() {
        LocalFileServer.touch()
    }

    /**
     * Builds a self-calling script that walks window along the dotted name. For example,
     * "app.onPick" resolves window.app and calls onPick only if it is a function; otherwise
     * nothing happens.
     */
    private fun sendLocalCallback(callBackName: String, code: String, localFiles: String) {
        if (callBackName.isEmpty()) {
            Log.w(TAG, "sendLocalCallback: callbackName is empty, skip")
            return
        }
        try {
            val result = mapOf("code" to code, "localFiles" to localFiles)
            val gson = Gson()
            val callbackStr = "(function(n,a){var o=window,p=n.split('.'),i;" +
                "for(i=0;i<p.length-1&&o!=null;i++){o=o[p[i]];}" +
                "if(o!=null&&typeof o[p[i]]==='function'){o[p[i]](a);}})(" +
                gson.toJson(callBackName) + "," + gson.toJson(gson.toJson(result)) + ")"
            Log.d(TAG, "sendLocalCallback: code=$code")
            val activity = getActivity()
            val webView = getWebView()
            if (activity == null || webView == null) {
                Log.w(TAG, "sendLocalCallback: activity or webView already released")
                return
            }
            // evaluateJavascript must run on the UI thread, and callers may be on IO coroutines.
            activity.runOnUiThread {
                webView.evaluateJavascript(callbackStr) { }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The fields are cleared even if unregister throws. Clearing launcherActivity makes the next
     * bind register again.
     */
    private fun unregisterPickers() {
        try {
            singlePickerLauncher?.unregister()
            multiPickerLauncher?.unregister()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister Photo Picker launchers", e)
        }
        singlePickerLauncher = null
        multiPickerLauncher = null
        launcherActivity = null
    }

    /**
     * The weak references are refreshed on every call, but launchers are only re-registered when a
     * different activity instance arrives.
     */
    fun bind(activity: ComponentActivity, webView: MyBridgeWebView) {
        activityRef = WeakReference(activity)
        webViewRef = WeakReference(webView)
        if (launcherActivity !== activity) {
            unregisterPickers()
            registerPickers(activity)
            launcherActivity = activity
            activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY && launcherActivity === activity) {
                    unregisterPickers()
                }
            })
        }
    }

    /**
     * Only a matching web view is detached, so an old view's unbind cannot clear a newer view. The
     * activity reference and launchers stay as they are.
     */
    fun unbind(webView: MyBridgeWebView) {
        if (webViewRef?.get() === webView) {
            webViewRef = null
        }
    }

    /**
     * The host activity must forward its results here. The pending name is cleared before any
     * work, so a repeated delivery is ignored. Other request codes leave the pending state
     * untouched.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callBackName = pendingCallbackName
        if (callBackName.isEmpty()) return

        when (requestCode) {
            REQUEST_CAMERA_H5 -> {
                pendingCallbackName = ""
                if (resultCode == Activity.RESULT_OK) {
                    val photoFile = pendingCameraFile
                    if (photoFile != null) {
                        saveToLocalAndCallback(listOf(photoFile), callBackName)
                    } else {
                        sendLocalCallback(callBackName, "-1", "")
                        scheduleServerShutdown()
                    }
                    pendingCameraFile = null
                } else {
                    sendLocalCallback(callBackName, "0", "")
                    scheduleServerShutdown()
                }
            }
            REQUEST_GALLERY_H5 -> {
                pendingCallbackName = ""
                val activity = getActivity()
                if (resultCode == Activity.RESULT_OK && data != null && activity != null) {
                    val uris = mutableListOf<Uri>()
                    // A multi-select returns clipData and a single pick returns data.data. For
                    // example, five clip items with pendingMaxCount 3 keep only indices 0 to 2.
                    val clipData = data.clipData
                    if (clipData != null) {
                        val uriCount = clipData.itemCount
                        val maxCount = minOf(uriCount, pendingMaxCount)
                        for (i in 0 until maxCount) {
                            clipData.getItemAt(i).uri?.let { uris.add(it) }
                        }
                    } else {
                        data.data?.let { uris.add(it) }
                    }

                    if (uris.isNotEmpty()) {
                        val selectedImages = mutableListOf<Uri>()
                        var hasNonImage = false
                        // A null MIME type also counts as non-image. One non-image rejects the
                        // whole selection with a toast and "0"; no partial result is sent.
                        for (uri in uris) {
                            val mimeType = activity.contentResolver.getType(uri)
                            if (mimeType?.startsWith("image/") == true) {
                                selectedImages.add(uri)
                            } else {
                                hasNonImage = true
                            }
                        }
                        if (hasNonImage) {
                            val errorMsg = activity.getString(R.string.cannot_select_both)
                            HcToast.showCenter(activity, errorMsg)
                            sendLocalCallback(callBackName, "0", "")
                            scheduleServerShutdown()
                        } else CoroutineScope(Dispatchers.IO).launch {
                            val tempFiles = mutableListOf<File>()
                            for (uri in selectedImages) {
                                copyUriToTempFile(activity, uri)?.let { tempFiles += it }
                            }
                            if (tempFiles.isNotEmpty()) {
                                saveToLocalAndCallback(tempFiles, callBackName)
                            } else {
                                sendLocalCallback(callBackName, "-1", "")
                                scheduleServerShutdown()
                            }
                        }
                    } else {
                        sendLocalCallback(callBackName, "0", "")
                        scheduleServerShutdown()
                    }
                } else {
                    sendLocalCallback(callBackName, "0", "")
                    scheduleServerShutdown()
                }
            }
        }
    }

    /**
     * bind runs first so the launchers belong to this activity before the pending state is set.
     * ImageOnly limits the Photo Picker to images. A null launcher or a failed launch falls
     * through to the intent chain.
     */
    fun openAlbum(callbackName: String, maxCount: Int, activity: ComponentActivity, webView: MyBridgeWebView) {
        bind(activity, webView)
        pendingCallbackName = callbackName
        pendingMaxCount = maxCount
        ensureServerStarted()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val launcher = if (maxCount > 1) multiPickerLauncher else singlePickerLauncher
                if (launcher != null) {
                    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        dispatchPickPictureIntent(activity, maxCount)
    }

    /**
     * pendingMaxCount is left as it was, because the camera always yields one file.
     */
    fun openCamera(callbackName: String, activity: ComponentActivity, webView: MyBridgeWebView) {
        bind(activity, webView)
        pendingCallbackName = callbackName
        ensureServerStarted()
        dispatchTakePictureIntent(activity)
    }
}
