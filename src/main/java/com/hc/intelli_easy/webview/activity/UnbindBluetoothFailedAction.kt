/*
 * Tells the page that an unbind failed by passing BackBleData("1") as JSON to callbackName. Unlike
 * the success path, it leaves stateBind unchanged.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.BackBleData

internal class UnbindBluetoothFailedAction(
    private val callbackName: String?,
    private val activity: MyWebActivity
) : () -> Unit {

    override fun invoke() {
        val result = Gson().toJson(BackBleData("1"))
        activity.binding.webView.evaluateJavascript("$callbackName('$result')", null)
    }
}
