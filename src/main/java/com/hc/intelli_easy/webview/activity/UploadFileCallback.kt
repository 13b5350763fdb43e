/*
 * Reports an upload result to the page. The incoming string becomes "code" and the request's
 * sessionId becomes "sessionId", and the resulting JSON is passed single-quoted to callbackName.
 */
package com.hc.intelli_easy.webview.activity

import android.util.Log
import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.AudioUploadRequest

internal class UploadFileCallback(
    private val callbackName: String?,
    private val request: AudioUploadRequest,
    private val activity: MyWebActivity
) : (String) -> Unit {

    override fun invoke(it: String) {
        val response = mapOf(
            "code" to it,
            "sessionId" to "${request.sessionId}"
        )
        val result = Gson().toJson(response)
        val json = "$callbackName('$result')"
        // Logs the full script at error level before it is run.
        Log.e("AAAAAAAAAAAAAA", "upFileToServe: $json")
        activity.binding.webView.evaluateJavascript(json, null)
    }
}
