package com.hc.intelli_easy.webview.activity

internal class SaveBase64ImageAction(
    private val activity: MyWebActivity,
    private val data: String?,
    private val callbackName: String?
) : () -> Unit {

    override fun invoke() {
        activity.imageHandler.saveBase64Image(data, callbackName)
    }
}
