/*
 * Handles the chooseImage bridge action by parsing the payload into ChooseImage, choosing album
 * (type "1") or camera (type "2"), and asking PermissionHandler for the matching permission before
 * a picker is opened. The upload field picks the injected handler: "1" routes to
 * FileUploadHandler, and any other value routes to FileUploadByH5Handler, which needs a
 * ComponentActivity and receives maxCount for the album. Problems found before the permission
 * request are reported through context.callbackError, and a denied permission is reported from the
 * listener's onDenied. The Boolean returned means the request was dispatched, not that an image
 * was chosen.
 */
package com.hc.intelli_easy.webview.plugin.builtin

import android.app.Activity
import android.util.Log
import androidx.activity.ComponentActivity
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.hc.intelli_easy.webview.bean.ChooseImage
import com.hc.intelli_easy.webview.handler.FileUploadByH5Handler
import com.hc.intelli_easy.webview.handler.FileUploadHandler
import com.hc.intelli_easy.webview.handler.PermissionHandler
import com.hc.intelli_easy.webview.inter.CheckCameraPermissionListener
import com.hc.intelli_easy.webview.inter.CheckGalleryPermissionListener
import com.hc.intelli_easy.webview.plugin.IJsBridgePlugin
import com.hc.intelli_easy.webview.plugin.PluginContext
import com.hc.intelli_easy.webview.widget.MyBridgeWebView

/**
 * 以插件形式监听 `chooseImage` 动作，先申请相册/相机权限，再通过注入的文件上传处理器打开原生相册或相机。
 *
 * 内部插件名称：ImageChoosePlugin（实现 IJsBridgePlugin）
 */
class ImageChoosePlugin(
    private val permissionHandler: PermissionHandler,
    private val fileUploadHandler: FileUploadHandler,
    private val fileUploadByH5Handler: FileUploadByH5Handler
) : IJsBridgePlugin {

    override val pluginId: String = "image_choose_plugin"

    /**
     * Builds a new list on each read; it claims only chooseImage, the same name the guard in
     * handleAction accepts.
     */
    override val handledActions: List<String> get() = listOf("chooseImage")

    override fun handleAction(
        action: String,
        payload: JsonObject?,
        callbackName: String?,
        context: PluginContext
    ): Boolean {
        // A null payload has nothing to parse, so it returns false without calling back to the
        // page.
        if (action != "chooseImage" || payload == null) {
            return false
        }
        // Both the activity and a MyBridgeWebView are required because every picker handler
        // receives them; if either is missing, the action is logged and refused with no callback.
        val activity = context.activity
        if (activity == null) {
            Log.w("ImageChoosePlugin", "activity is null, skip chooseImage")
            return false
        }
        val webView = context.webView as? com.hc.intelli_easy.webview.widget.MyBridgeWebView
        if (webView == null) {
            Log.w("ImageChoosePlugin", "webView is null or not MyBridgeWebView, skip chooseImage")
            return false
        }

        try {
            // Gson maps payload fields onto ChooseImage; a field of the wrong JSON shape throws
            // here and reaches the catch, which sends e.message or the fallback text to the page.
            val chooseImage = Gson().fromJson(payload, ChooseImage::class.java)
            return when (chooseImage?.type) {
                "1" -> handleChooseAlbum(chooseImage!!, callbackName, activity, webView, context)
                "2" -> handleChooseCamera(chooseImage!!, callbackName, activity, webView, context)
                else -> {
                    // Any type other than "1" or "2", including a missing one, gets an error
                    // callback and false.
                    Log.w("ImageChoosePlugin", "Unknown chooseImage type: ${chooseImage?.type}")
                    context.callbackError(callbackName, "不支持的图片选择类型: ${chooseImage?.type}")
                    false
                }
            }
        } catch (e: Exception) {
            Log.e("ImageChoosePlugin", "Failed to handle chooseImage", e)
            context.callbackError(callbackName, e.message ?: "图片选择失败")
            return false
        }
    }

    /**
     * Returns true as soon as the permission check starts, because the result arrives later
     * through the listener.
     */
    private fun handleChooseAlbum(
        chooseImage: ChooseImage,
        callbackName: String?,
        activity: Activity,
        webView: com.hc.intelli_easy.webview.widget.MyBridgeWebView,
        context: PluginContext
    ): Boolean {
        return if ("1" == chooseImage.upload) {
            permissionHandler.checkGalleryPermission(object : CheckGalleryPermissionListener {
                // A null callbackName is passed on as an empty string because the handlers take a
                // non-null name; no maxCount is forwarded on this route.
                override fun onAllowed() = fileUploadHandler.openAlbum(callbackName ?: "", activity, webView)
                override fun onDenied(message: String) = context.callbackError(callbackName, message)
            })
            true
        } else {
            // The H5 route runs only for a ComponentActivity; for any other Activity it returns
            // false and the page gets no callback.
            if (activity !is ComponentActivity) {
                false
            } else {
                permissionHandler.checkGalleryPermission(object : CheckGalleryPermissionListener {
                    // maxCount from the payload is forwarded only on this album route.
                    override fun onAllowed() = fileUploadByH5Handler.openAlbum(
                        callbackName ?: "",
                        chooseImage.maxCount,
                        activity,
                        webView
                    )
                    override fun onDenied(message: String) = context.callbackError(callbackName, message)
                })
                true
            }
        }
    }

    /**
     * Mirrors handleChooseAlbum with the camera permission; neither camera route forwards
     * maxCount.
     */
    private fun handleChooseCamera(
        chooseImage: ChooseImage,
        callbackName: String?,
        activity: Activity,
        webView: com.hc.intelli_easy.webview.widget.MyBridgeWebView,
        context: PluginContext
    ): Boolean {
        return if ("1" == chooseImage.upload) {
            permissionHandler.checkCameraPermission(object : CheckCameraPermissionListener {
                override fun onAllowed() = fileUploadHandler.openCamera(callbackName ?: "", activity, webView)
                override fun onDenied(message: String) = context.callbackError(callbackName, message)
            })
            true
        } else {
            if (activity !is ComponentActivity) {
                false
            } else {
                permissionHandler.checkCameraPermission(object : CheckCameraPermissionListener {
                    override fun onAllowed() = fileUploadByH5Handler.openCamera(callbackName ?: "", activity, webView)
                    override fun onDenied(message: String) = context.callbackError(callbackName, message)
                })
                true
            }
        }
    }
}
