package com.hc.intelli_easy.webview.activity

internal class OpenCameraAction(
    private val activity: MyWebActivity,
    private val callbackName: String
) : () -> Unit {
    override fun invoke() {
        activity.fileUploadHandler.openCamera(callbackName, activity, activity.binding.webView)
    }
}
