/*
 * A deferred action that opens the album through the fragment's fileUploadByH5Handler, passing the
 * callback name, maxCount and WebView, and using the supplied ComponentActivity instead of the
 * fragment's own activity.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import androidx.activity.ComponentActivity

internal class OpenAlbumNewMethodAction(
    private val fragment: WebFragment,
    private val callbackName: String,
    private val maxCount: Int,
    private val act: ComponentActivity
) : () -> Unit {
    override fun invoke() {
        fragment.fileUploadByH5Handler.openAlbum(
            callbackName,
            maxCount,
            act,
            fragment.binding.webView
        )
    }
}
