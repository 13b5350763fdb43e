/*
 * Reports a poster-share result code back to the page by wrapping it in BackBleData, serializing
 * it with Gson and passing it as a quoted string to the named JavaScript callback; with no
 * callback name, nothing happens.
 */
package com.hc.intelli_easy.webview.fragment.web_fragment

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.BackBleData

//处理分享海报的回调
internal class SharePosterCallback(
    private val callbackName: String?,
    private val fragment: WebFragment
) : (String) -> Unit {

    override fun invoke(code: String) {
        callbackName?.let { cb ->
            val data = BackBleData(code)
            val response = Gson().toJson(data)
            val js = "$cb('$response')"
            fragment.binding.webView.evaluateJavascript(js) { _ -> }
        }
    }
}
