/*
 * Runs after a storage permission check. If the check allows it, the image handler saves the
 * base64 data and reports through callbackName. If it denies it, the handler reports error code
 * "0" with the denial message.
 */
package com.hc.intelli_easy.webview.activity

import com.hc.intelli_easy.webview.inter.CheckStoragePermissionListener

internal class SaveBase64ImageAction(
    private val activity: MyWebActivity,
    private val data: String?,
    private val callbackName: String?
) : CheckStoragePermissionListener {

    override fun onAllowed() {
        activity.imageHandler.saveBase64Image(data, callbackName)
    }

    override fun onDenied(message: String) {
        activity.imageHandler.callbackError(callbackName, "0", message)
    }
}
