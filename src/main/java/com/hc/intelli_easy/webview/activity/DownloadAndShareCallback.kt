/*
 * Forwards download-and-share progress to the web page. Each onStatus call sends code, totalSize
 * and currentSize as JSON to the named callback. localFilePath is never included.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.utils.ShareVoiceUtils

class DownloadAndShareCallback(
    private val callbackName: String?,
    private val activity: MyWebActivity
) : ShareVoiceUtils.ShareVoiceCallback {
    override fun onStatus(code: String, totalSize: String, currentSize: String, localFilePath: String?) {
        // When there is no callback name, status updates are dropped.
        callbackName?.let { cb ->
            val payload = mapOf("code" to code, "totalSize" to totalSize, "currentSize" to currentSize)
            val js = "$cb('${Gson().toJson(payload)}')"
            activity.binding.webView.evaluateJavascript(js) { }
        }
    }
}
