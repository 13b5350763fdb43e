/*
 * Tells the page that an unbind succeeded by passing BackBleData("0") as JSON to callbackName,
 * then clears the activity's stateBind flag.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.BackBleData

internal class UnbindBluetoothAction(
    private val callbackName: String?,
    private val activity: MyWebActivity
) : () -> Unit {

    override fun invoke() {
        val result = Gson().toJson(BackBleData("0"))
        activity.binding.webView.evaluateJavascript("$callbackName('$result')", null)
        activity.stateBind = false
    }
}
