/*
 * Callback contract for a Wi-Fi connection attempt: success, or failure with code and message.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi

interface IWifiConnectResult {
    /**
     *  Wi-Fi连接成功
     */
    fun onSuccess()

    fun onError(code: Int, msg: String)
}
