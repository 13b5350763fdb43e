/*
 * Turns the outcome of a mouth-detection capture into a JSON reply for the page's named JavaScript
 * callback. On success, the image file is converted to Base64 on the IO dispatcher and the reply
 * is then sent on the main thread. Cancel and error replies are built directly on the UI thread. A
 * successful reply carries code "0" with data.imageBase64; code "1" with a message covers both
 * conversion failure and reported errors; code "2" means the capture was cancelled. Without a
 * callback name no reply is sent, although a successful capture is still converted.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.google.gson.Gson
import com.hc.intelli_easy.utils.mouthcamera.ImageProcessUtils
import com.hc.intelli_easy.utils.mouthcamera.MouthDetectionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.lifecycleScope

class TongueCaptureCallback(
    private val fragment: WebFragment,
    private val callbackName: String?
) : MouthDetectionCallback {

    override fun onSuccess(imagePath: String) {
        // 将图片转换为base64
        fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val base64Image = ImageProcessUtils.imageToBase64(imagePath)

            // WebView calls must happen on the main thread, so the result is switched back there
            // before replying.
            withContext(Dispatchers.Main) {
                callbackName?.let { cb ->
                    if (base64Image != null) {
                        val resp = Gson().toJson(
                            mapOf(
                                "code" to "0",
                                "data" to mapOf("imageBase64" to base64Image)
                            )
                        )
                        val js = "$cb('$resp')"
                        fragment.binding.webView.evaluateJavascript(js) { _ -> }
                    } else {
                        val errorResp = Gson().toJson(
                            mapOf(
                                "code" to "1",
                                "message" to "图片处理失败"
                            )
                        )
                        val js = "$cb('$errorResp')"
                        fragment.binding.webView.evaluateJavascript(js) { _ -> }
                    }
                }
            }
        }
    }

    override fun onCancel() {
        fragment.requireActivity().runOnUiThread {
            callbackName?.let { cb ->
                val resp = Gson().toJson(
                    mapOf(
                        "code" to "2",
                        "message" to "用户取消拍摄"
                    )
                )
                val js = "$cb('$resp')"
                fragment.binding.webView.evaluateJavascript(js) { _ -> }
            }
        }
    }

    override fun onError(errorMsg: String) {
        fragment.requireActivity().runOnUiThread {
            callbackName?.let { cb ->
                val resp = Gson().toJson(
                    mapOf(
                        "code" to "1",
                        "message" to errorMsg
                    )
                )
                val js = "$cb('$resp')"
                fragment.binding.webView.evaluateJavascript(js) { _ -> }
            }
        }
    }
}
