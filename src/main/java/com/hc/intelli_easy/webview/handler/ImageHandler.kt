/*
 * Album and camera picks go straight to FileUploadHandler or FileUploadByH5Handler, which reply to
 * the page themselves. The variants taking a ComponentActivity and a limit use
 * FileUploadByH5Handler. Saving is the only path this class replies to. It decodes and writes off
 * the main thread, then callbackError turns a PicSave into a call of the page's named JavaScript
 * function on the UI thread.
 */
package com.hc.intelli_easy.webview.handler

import android.app.Activity
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.hc.intelli_easy.utils.DialogUtils
import com.hc.intelli_easy.webview.bean.PicSave
import com.hc.intelli_easy.webview.widget.MyBridgeWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 图片处理器：打开相册/相机（交给上传 Handler）与保存 Base64 图片到相册，结果以 PicSave 回调 H5。
 */
class ImageHandler(private val activity: Activity, private val webView: MyBridgeWebView) {

    /**
     * A null or empty name drops the reply. The PicSave JSON goes inside single quotes, so the
     * page function receives it as a string argument. Saving sends its success reply through this
     * method as well.
     */
    fun callbackError(callbackName: String?, code: String, message: String) {
        if (callbackName.isNullOrEmpty()) return
        activity.runOnUiThread {
            webView.evaluateJavascript("$callbackName('${Gson().toJson(PicSave(code, message))}')") { }
        }
    }

    fun openAlbum(callbackName: String) = FileUploadHandler.openAlbum(callbackName, activity, webView)

    fun openCamera(callbackName: String) = FileUploadHandler.openCamera(callbackName, activity, webView)

    fun openAlbumNewMethod(activity: ComponentActivity, callbackName: String, maxNum: Int) =
        FileUploadByH5Handler.openAlbum(callbackName, maxNum, activity, webView)

    fun openCameraNewMethod(activity: ComponentActivity, callbackName: String) =
        FileUploadByH5Handler.openCamera(callbackName, activity, webView)

    /** 解码并保存到相册："1" 成功，"0" 失败 */
    fun saveBase64Image(base64: String?, callbackName: String?) {
        // Decoding and the gallery write run on the IO dispatcher. callbackError moves the reply
        // back to the UI thread.
        CoroutineScope(Dispatchers.IO).launch {
            val bitmap = base64?.let { DialogUtils.base64ToBitmap(it) }
            // A null input or a decode that yields null short-circuits to false. The gallery write
            // is then skipped and the page gets "0".
            val saved = bitmap != null &&
                DialogUtils.saveBitmapToGallery(activity, bitmap, "IMG_${System.currentTimeMillis()}.jpg")
            callbackError(callbackName, if (saved) "1" else "0", if (saved) "保存成功" else "保存失败")
        }
    }
}
