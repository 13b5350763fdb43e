/*
 * Acts on the result of a gallery permission check. When allowed, it opens the album through the
 * activity's file upload handler. When denied, it reports code "0" with the denial message through
 * the image handler.
 */
package com.hc.intelli_easy.webview.activity

import com.hc.intelli_easy.webview.inter.CheckGalleryPermissionListener

internal class OpenAlbumAction(
    private val activity: MyWebActivity,
    private val callbackName: String
) : CheckGalleryPermissionListener {
    override fun onAllowed() {
        activity.fileUploadHandler.openAlbum(callbackName, activity, activity.binding.webView)
    }

    override fun onDenied(message: String) {
        activity.imageHandler.callbackError(callbackName, "0", message)
    }
}
