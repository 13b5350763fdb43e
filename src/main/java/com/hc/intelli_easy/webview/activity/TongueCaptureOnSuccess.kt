/*
 * Converts a captured tongue image to Base64 and reports it to the web page on the UI thread. It
 * sends code "0" with imageBase64 data, or code "1" with a fixed message when conversion returns
 * null.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.utils.mouthcamera.ImageProcessUtils

internal fun MyWebActivity.tongueCaptureOnSuccess(imagePath: String, callbackName: String?) {
    // Conversion runs on the calling thread. Only the WebView dispatch is posted to the UI thread.
    val base64 = ImageProcessUtils.imageToBase64(imagePath)
    runOnUiThread {
        // Without a callback name nothing is sent, although the image has already been converted.
        callbackName?.let { cb ->
            if (base64 == null) {
                val js = "$cb('${Gson().toJson(mapOf("code" to "1", "message" to "图片处理失败"))}')"
                binding.webView.evaluateJavascript(js) { }
            } else {
                val payload = mapOf("code" to "0", "data" to mapOf("imageBase64" to base64))
                val js = "$cb('${Gson().toJson(payload)}')"
                binding.webView.evaluateJavascript(js) { }
            }
        }
    }
}
