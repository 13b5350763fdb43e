/*
 * A deferred action that hands the Base64 data and the optional callback name to the fragment's
 * imageHandler.saveBase64Image.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

internal class SaveBase64ImageAction(
    private val fragment: WebFragment,
    private val data: String,
    private val callbackName: String?
) : () -> Unit {
    override fun invoke() {
        fragment.imageHandler.saveBase64Image(data, callbackName)
    }
}
