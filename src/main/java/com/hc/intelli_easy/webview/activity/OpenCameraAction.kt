/*
 * Acts on the result of a camera permission check. When allowed, it opens the camera through the
 * activity's file upload handler. When denied, it reports code "0" with the denial message through
 * the image handler.
 */
package com.hc.intelli_easy.webview.activity

import com.hc.intelli_easy.webview.inter.CheckCameraPermissionListener

internal class OpenCameraAction(
    private val activity: MyWebActivity,
    private val callbackName: String
) : CheckCameraPermissionListener {
    override fun onAllowed() {
        activity.fileUploadHandler.openCamera(callbackName, activity, activity.binding.webView)
    }

    override fun onDenied(message: String) {
        activity.imageHandler.callbackError(callbackName, "0", message)
    }
}
