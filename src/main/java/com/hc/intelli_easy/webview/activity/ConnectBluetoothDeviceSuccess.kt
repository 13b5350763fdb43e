/*
 * Reports a successful Bluetooth connection to the web page. It serializes code "0" with the
 * device serial and name through Gson and passes the result, inside single quotes, to the named
 * JavaScript callback.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.BackBleConnectData

internal class ConnectBluetoothDeviceSuccess(
    private val callbackName: String?,
    private val sn: String,
    private val name: String,
    private val activity: MyWebActivity
) : () -> Unit {
    override fun invoke() {
        val json = BackBleConnectData("0", sn, name)
        val callBackBluetoothConnect = Gson().toJson(json)
        val jsCode = "$callbackName('$callBackBluetoothConnect')"
        activity.binding.webView.evaluateJavascript(jsCode) { }
    }
}
