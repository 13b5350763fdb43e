/*
 * Reports a Bluetooth connection result to the web page by serializing a BackBleConnectData
 * payload with Gson and passing it, inside single quotes, to the named JavaScript callback in the
 * activity's WebView.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.BackBleConnectData
import com.zalneto.qhsdr.device.DeviceSettingsManager

internal class ConnectBluetoothDeviceResult(
    private val callbackName: String?,
    private val name: String,
    private val activity: MyWebActivity
) : (Int) -> Unit {
    override fun invoke(result: Int) {
        // Only -20 yields code "2". Every other result, including 0, yields "1".
        val code = if (result == -20) "2" else "1"
        val msg = DeviceSettingsManager.deviceInfo.deviceId?.deviceName.toString()
        val json = BackBleConnectData(code, msg, name)
        val js = Gson().toJson(json)
        val jsCode = "$callbackName('$js')"
        activity.binding.webView.evaluateJavascript(jsCode) { }
    }
}
