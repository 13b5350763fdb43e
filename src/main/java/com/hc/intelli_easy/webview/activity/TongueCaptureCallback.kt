/*
 * Sends the result of a mouth-camera capture back to the web page. On success, the image path goes
 * to the activity on a background coroutine. On error or cancel, a JSON object with code and
 * message is built on the UI thread. That JSON is passed to the page's callback as a single-quoted
 * string, with code "1" for an error and "2" for a cancel.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.utils.mouthcamera.MouthDetectionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class TongueCaptureCallback(
    private val activity: MyWebActivity,
    private val callbackName: String?
) : MouthDetectionCallback {

    override fun onSuccess(imagePath: String) {
        // Dispatchers.Default moves the activity's success handling off the calling thread, and
        // this new scope is not tied to the activity's lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            activity.tongueCaptureOnSuccess(imagePath, callbackName)
        }
    }

    override fun onError(errorMsg: String) {
        activity.runOnUiThread {
            // When callbackName is null, nothing reaches the page.
            if (callbackName != null) {
                val response = mapOf(
                    "code" to "1",
                    "message" to errorMsg
                )
                val result = Gson().toJson(response)
                activity.binding.webView.evaluateJavascript("$callbackName('$result')", null)
            }
        }
    }

    override fun onCancel() {
        activity.runOnUiThread {
            if (callbackName != null) {
                val response = mapOf(
                    "code" to "2",
                    "message" to "用户取消拍摄"
                )
                val result = Gson().toJson(response)
                activity.binding.webView.evaluateJavascript("$callbackName('$result')", null)
            }
        }
    }
}
