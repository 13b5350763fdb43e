/*
 * A deferred action that opens the camera through the fragment's fileUploadHandler, passing the
 * callback name, host activity and WebView.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal class OpenCameraAction(
    private val fragment: WebFragment,
    private val callbackName: String
) : () -> Unit {
    override fun invoke() {
        fragment.fileUploadHandler.openCamera(callbackName, fragment.requireActivity(), fragment.binding.webView)
    }
}
