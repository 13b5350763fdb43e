/*
 * Reports a successful Wi-Fi connection to the web page by sending a CurrentTaskBackCode with code
 * "3" to the named JavaScript callback. It then logs the script it evaluated.
 */
package com.hc.intelli_easy.webview.activity

import android.util.Log
import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.CurrentTaskBackCode

internal class ConnectWifiWithDeviceSuccess(
    private val callbackName: String?,
    private val activity: MyWebActivity
) : () -> Unit {
    override fun invoke() {
        val msg = CurrentTaskBackCode("3")
        val callBackBluetoothConnect = Gson().toJson(msg)
        val jsCode = "$callbackName('$callBackBluetoothConnect')"
        activity.binding.webView.evaluateJavascript(jsCode) { }
        Log.e("AAAAAAAAAAAAAA", "connectWifiwithDevice111: $jsCode")
    }
}
