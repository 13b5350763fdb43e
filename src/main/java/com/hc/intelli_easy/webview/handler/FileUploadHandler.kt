/*
 * Lets an H5 page in the WebView pick files, take a photo or choose a gallery image through
 * Android activities launched for a result. Each public entry binds the Activity and WebView
 * weakly, stores what the result will need (a ValueCallback, a photo file or a JavaScript callback
 * name) and starts an activity with its own request code. The host Activity must pass its results
 * to onActivityResult, which routes them by that code. Chosen files go straight back to the
 * WebView's callback, while camera and gallery images become local files that are uploaded on an
 * IO coroutine, handed to the named JavaScript function on a 200 response and then deleted. All
 * pending state lives in this singleton, so one request of each kind is tracked at a time and a
 * new call overwrites the previous one.
 */
package com.hc.intelli_easy.webview.handler

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hc.intelli_easy.R
import com.hc.intelli_easy.network.AppNetworkRepository
import com.hc.intelli_easy.utils.SpUtil
import com.hc.intelli_easy.utils.LoadingUtils
import com.hc.intelli_easy.webview.bean.UploadPic
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 文件上传处理器
 *
 * 职责：
 * - 文件选择 (chooseFile)
 * - 拍照上传 (openCamera)
 * - 相册选取上传 (openAlbum)
 *
 * Activity 回调需通过 onActivityResult 转发
 */
object FileUploadHandler {
    private const val TAG = "FileUploadHandler"

    /**
     * 活跃的 Activity 弱引用
     */
    private var activityRef: WeakReference<Activity>? = null

    /**
     * 关联的 WebView 弱引用，用于回调 H5
     */
    private var webViewRef: WeakReference<MyBridgeWebView>? = null

    private var fileChooserCallback: ValueCallback<Uri>? = null
    /**
     * Holds the callback passed to chooseFile until a result comes in; it is cleared after being
     * answered, so each callback gets one reply.
     */
    private var fileChooserCallback2: ValueCallback<Array<Uri>>? = null

    /**
     * 待处理的拍照文件
     */
    private var pendingCameraFile: File? = null

    /**
     * 待处理的相册请求 Uri
     */
    private var pendingGalleryUri: Uri? = null

    /**
     * 拍照回调名
     */
    private var pendingCameraCallbackName: String = ""

    /**
     * 相册回调名
     */
    private var pendingAlbumCallbackName: String = ""

    /**
     * onActivityResult uses these codes to tell the three kinds of result apart, so each launch
     * must use the code that matches its branch.
     */
    const val FILE_CHOOSER_REQUEST_CODE = 1
    const val REQUEST_CAMERA = 2001
    const val REQUEST_GALLERY = 2002


    /**
     * 上传用的网络实例
     */
    private val networkRepository = AppNetworkRepository()

    /**
     * Returns null once the Activity has been garbage-collected or was never bound.
     */
    private fun getActivity(): Activity? {
        return activityRef?.get()
    }

    private fun getWebView(): MyBridgeWebView? {
        return webViewRef?.get()
    }

    /**
     * 从 SharedPreferences 读取 Token
     */
    private fun getToken(activity: Activity?): String? {
        // Returns null on a null Activity, a missing or empty stored string, or any parse failure.
        // If there is no "token" field in the parsed JSON object, the result is also null.
        if (activity == null) return null
        return try {
            val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val userJsonStr = prefs.getString("flutter.uni_user_v1", "")
            if (!userJsonStr.isNullOrEmpty()) {
                val gson = Gson()
                val jsonObject = gson.fromJson(userJsonStr, JsonObject::class.java)
                jsonObject.get("token")?.asString
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(activity: Activity): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile inserts a generated unique part between prefix and suffix, so two photos
        // taken in the same second do not clash. The file is also kept in pendingCameraFile so the
        // REQUEST_CAMERA branch can find it after the camera app returns.
        return File.createTempFile(imageFileName, ".jpg", storageDir).also {
            pendingCameraFile = it
        }
    }

    /**
     * 将 URI 指向的内容复制到临时文件中 (使用 ContentResolver 流)
     */
    private fun copyUriToTempFile(activity: Activity, uri: Uri): File? {
        try {
            // A null stream from the resolver ends the copy with null, and the caller then skips
            // the upload.
            val inputStream = activity.contentResolver.openInputStream(uri) ?: return null
            inputStream.use { input ->
                val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val imageFileName = "JPEG_${timeStamp}_"
                val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                val tempFile = File.createTempFile(imageFileName, ".jpg", storageDir)
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
                // Returning from inside use still closes the input stream; the output stream is
                // already closed by its own use block.
                return tempFile
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after a failure, which the Uri overload of uploadImage treats as nothing to
        // upload.
        return null
    }

    /**
     * 上传图片 File 并回调 H5
     */
    private fun uploadImage(file: File, isCamera: Boolean, callbackName: String) {
        val activity = getActivity()
        // Posted to the UI thread because this method can run on an IO coroutine when it is called
        // from the Uri overload.
        activity?.runOnUiThread {
            LoadingUtils.show(activity)
        }

        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = SpUtil.getToken()
                val result = networkRepository.uploadImage(file, token)

                // Only a 200 code reaches the page; any other code or an exception produces no
                // JavaScript callback, but the finally block still cleans up.
                if (result.code == 200) {
                    val webView = getWebView()
                    activity?.runOnUiThread {
                        val uploadPic = UploadPic(result, "1")
                        val json = Gson().toJson(uploadPic)
                        // The JSON text is serialized a second time so it arrives as a JavaScript
                        // string literal: callback name onPic and JSON {"a":1} give
                        // onPic("{\"a\":1}").
                        val jsonText = "$callbackName(${Gson().toJson(json)})"

                        Log.d(TAG, "uploadImage success, callback to H5")

                        webView?.evaluateJavascript(jsonText) { }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The file is always a temporary copy or a reserved photo file, so it is removed
                // whether or not the upload succeeded.
                if (file.exists()) {
                    file.delete()
                }
                activity?.runOnUiThread {
                    LoadingUtils.dismiss()
                }
            }
        }
    }

    /**
     * 上传图片 Uri 并回调 H5
     */
    private fun uploadImage(uri: Uri, isCamera: Boolean, callbackName: String) {
        // Without a bound Activity, no copy or upload is attempted and the page gets no callback.
        val activity = getActivity() ?: return
        CoroutineScope(Dispatchers.IO).launch {
            // The copy runs on an IO thread. A null result means no upload, no loading indicator
            // and no callback.
            val tempFile = copyUriToTempFile(activity, uri)
            if (tempFile != null) {
                uploadImage(tempFile, isCamera, callbackName)
            }
        }
    }

    /**
     * 调度选取图片 Intent (相册)
     */
    private fun dispatchPickPictureIntent(activity: Activity) {
        // The check is strictly greater, so only API levels above 33 go straight to
        // ACTION_GET_CONTENT. Level 33 and below try ACTION_PICK on the media store first and fall
        // back to ACTION_GET_CONTENT if nothing handles it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            val pickMediaIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                type = "image/*"
                addCategory(Intent.CATEGORY_OPENABLE)
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
            }
            if (pickMediaIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(pickMediaIntent, REQUEST_GALLERY)
            }
        } else {
            val pickPhotoIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                type = "image/*"
            }
            if (pickPhotoIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(pickPhotoIntent, REQUEST_GALLERY)
            } else {
                val getContentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "image/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }
                if (getContentIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivityForResult(getContentIntent, REQUEST_GALLERY)
                }
            }
        }
    }

    /**
     * 调度拍照 Intent
     */
    private fun dispatchTakePictureIntent(activity: Activity) {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // If no camera app resolves, or the file cannot be created, nothing is launched.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            val photoFile: File? = try {
                createImageFile(activity)
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }

            if (photoFile != null) {
                // The camera app writes the photo to this content URI. getUriForFile yields it
                // only when a FileProvider with this authority covers the file's directory.
                val photoURI: Uri = FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".fileprovider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                activity.startActivityForResult(takePictureIntent, REQUEST_CAMERA)
            }
        }
    }

    // =====================================================================
    // Public API
    // =====================================================================

    /**
     * 绑定活跃 Activity 和 WebView
     */
    fun bind(activity: Activity, webView: MyBridgeWebView) {
        // Each entry point rebinds, so results always go to the Activity and WebView of the latest
        // request.
        activityRef = WeakReference(activity)
        webViewRef = WeakReference(webView)
    }

    /**
     * 清理 WebView 引用
     */
    fun unbind(webView: MyBridgeWebView) {
        // The identity check keeps an older WebView's unbind from clearing a newer binding. The
        // Activity reference is left as it is.
        if (webViewRef?.get() === webView) {
            webViewRef = null
        }
    }

    /**
     * 文件选择入口
     * 直接调用 startActivityForResult
     */
    fun chooseFile(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
        activity: Activity,
        webView: MyBridgeWebView
    ) {
        bind(activity, webView)

        fileChooserCallback2 = filePathCallback

        // If createIntent throws, the null intent sends control to the generic fallback picker
        // below.
        val intent = try {
            fileChooserParams.createIntent()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        try {
            // Uses the page's own chooser intent when an app can handle it. Otherwise it tries a
            // chooser over any openable type with multiple selection allowed.
            if (intent != null && intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
            } else {
                val fallbackIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                }
                if (fallbackIntent.resolveActivity(activity.packageManager) != null) {
                    activity.startActivityForResult(
                        Intent.createChooser(fallbackIntent, activity.getString(R.string.select_file)),
                        FILE_CHOOSER_REQUEST_CODE
                    )
                } else {
                    // Answering with null ends the page's pending file request with no selection,
                    // so the page is not left waiting when no picker exists or launching fails.
                    filePathCallback.onReceiveValue(null)
                    fileChooserCallback2 = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            filePathCallback.onReceiveValue(null)
            fileChooserCallback2 = null
        }
    }

    /**
     * 拍照入口
     */
    fun openCamera(callbackName: String, activity: Activity, webView: MyBridgeWebView) {
        bind(activity, webView)
        // The name is stored before launching so that the REQUEST_CAMERA branch knows which
        // JavaScript function to call.
        pendingCameraCallbackName = callbackName
        dispatchTakePictureIntent(activity)
    }

    /**
     * 相册入口
     */
    fun openAlbum(callbackName: String, activity: Activity, webView: MyBridgeWebView) {
        bind(activity, webView)
        pendingAlbumCallbackName = callbackName
        dispatchPickPictureIntent(activity)
    }

    /**
     * Activity 结果转发入口
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            FILE_CHOOSER_REQUEST_CODE -> {
                val uploadMessage = fileChooserCallback2
                if (uploadMessage != null) {
                    // A cancel gives null. An OK result with clipData (multiple selection) gives
                    // every non-null item URI, and one with only data.data gives a single-element
                    // array. Any other case gives null.
                    val results = if (resultCode == Activity.RESULT_CANCELED) {
                        null
                    } else if (resultCode == Activity.RESULT_OK && data != null) {
                        if (data.clipData != null) {
                            val clipData = data.clipData!!
                            Array<Uri?>(clipData.itemCount) { clipData.getItemAt(it).uri }
                                .filterNotNull()
                                .toTypedArray()
                        } else {
                            data.data?.let { arrayOf(it) }
                        }
                    } else {
                        null
                    }
                    uploadMessage.onReceiveValue(results)
                    fileChooserCallback2 = null
                } else if (fileChooserCallback != null) {
                    // The single-Uri callback receives data.data only for an OK result with data,
                    // and null otherwise.
                    val result = if (resultCode == Activity.RESULT_OK && data != null) data.data else null
                    fileChooserCallback?.onReceiveValue(result)
                    fileChooserCallback = null
                }
            }

            REQUEST_CAMERA -> {
                val file = pendingCameraFile
                val callbackName = pendingCameraCallbackName
                // A camera result with no pending callback name is ignored.
                if (callbackName.isEmpty()) return
                pendingCameraFile = null
                pendingCameraCallbackName = ""

                // On a cancel or failure the reserved photo file is deleted so empty files do not
                // accumulate.
                if (resultCode == Activity.RESULT_OK && file != null) {
                    uploadImage(file, true, callbackName)
                } else {
                    file?.delete()
                }
            }

            REQUEST_GALLERY -> {
                val callbackName = pendingAlbumCallbackName
                if (callbackName.isEmpty()) return
                pendingAlbumCallbackName = ""

                // Only the single data.data URI is used; a cancelled or empty result clears the
                // name and sends no callback.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri = data.data
                    if (uri != null) {
                        uploadImage(uri, false, callbackName)
                    }
                }
            }
        }
    }
}
