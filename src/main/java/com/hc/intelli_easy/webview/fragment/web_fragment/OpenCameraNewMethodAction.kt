/*
 * A deferred action that opens the camera through fileUploadByH5Handler, using the supplied
 * ComponentActivity instead of the fragment's activity, with the callback name and WebView.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import androidx.activity.ComponentActivity

internal class OpenCameraNewMethodAction(
    private val fragment: WebFragment,
    private val callbackName: String,
    private val act: ComponentActivity
) : () -> Unit {
    override fun invoke() {
        fragment.fileUploadByH5Handler.openCamera(callbackName, act, fragment.binding.webView)
    }
}
