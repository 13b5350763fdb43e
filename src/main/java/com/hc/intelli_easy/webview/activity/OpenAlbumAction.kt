package com.hc.intelli_easy.webview.activity

internal class OpenAlbumAction(
    private val activity: MyWebActivity,
    private val callbackName: String
) : () -> Unit {
    override fun invoke() {
        activity.fileUploadHandler.openAlbum(callbackName, activity, activity.binding.webView)
    }
}
