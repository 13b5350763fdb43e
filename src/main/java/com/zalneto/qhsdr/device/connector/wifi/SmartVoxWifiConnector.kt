/*
 * Connects the phone to the device's Wi-Fi and then runs a WebSocket session over that link. start
 * stores the callbacks, registers the network listener and picks the access-point MAC. It then
 * replaces any earlier WifiConnector and arms a 60-second timeout on a main-thread handler. Once
 * Wi-Fi connects, a WebSocket server on port 8081 carries data to and from wifiAgent, and the
 * handshake callback reports success. The isRunning flag decides whether errors are reported, and
 * stop clears it along with the callbacks, the timer, the listener and the agent.
 */
package com.zalneto.qhsdr.device.connector.wifi

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zalneto.logger2.LogSanitizer
import com.zalneto.qhsdr.core.WifiAgent
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.DeviceSettingsManager
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.IWifiConnectResult
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiConnector
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiInfoListener31
import com.zalneto.qhsdr.device.util.WifiHelper
import com.zalneto.qhsdr.device.util.logD

class SmartVoxWifiConnector(val context: Context, val wifiAgent: WifiAgent) {
    /**
     * Read by the handshake lambda on each call, so the lambda always sees the latest value; stop
     * nulls it so a late handshake does nothing.
     */
    private var successCallback: (() -> Unit)? = null
    // 主线程Handler，用于连接超时处理
    private val timeoutHandler = Handler(Looper.getMainLooper())
    // 是否正在运行的标志位
    @Volatile
    private var isRunning = false
    private var errorCallback: ((Int, String) -> Unit)? = null

    private var wifiConnector: WifiConnector? = null
    private val wifiInfoListener31 = WifiInfoListener31()

    fun start(successCallback: () -> Unit, onError: (Int, String) -> Unit) {
        isRunning = true
        this.successCallback = successCallback
        this.errorCallback = onError
        // 设置心跳回调
        wifiAgent.setHeartCallback {
            "receive heartbeat....".logD()
        }
        // Success means a handshake, not just a Wi-Fi link; the null token removes every pending
        // task on the handler, including the timeout.
        wifiAgent.setSharkHandCallback {
            "receive hand shake....".logD()
            // 握手成功，执行成功回调
            this.successCallback?.invoke()
            // 清除连接超时的延时任务
            timeoutHandler.removeCallbacksAndMessages(null)
        }
        // Registered before the WifiConnector that uses it is built, and unregistered in stop.
        wifiInfoListener31.registerNetworkCallback(context)
        val smartVoxDeviceInfo = DeviceSettingsManager.deviceInfo
        smartVoxDeviceInfo.name
        val ssid = WifiHelper.getWifiSSID(smartVoxDeviceInfo)
        val password = smartVoxDeviceInfo.wifiPassword
        // On T240 the MAC comes from the device info; otherwise the cached access-point MAC is
        // used, which can be null or empty.
        val wifiMac = if (DeviceSettingsManager.isT240()) {
            smartVoxDeviceInfo.mac
        } else {
            WifiHelper.getConnectAPMac()
        }
        "ssid $ssid password ${LogSanitizer.maskTail(password)} wifiMac $wifiMac".logD()
        // The old callback is detached before cancelling, so the old connector's errors cannot
        // reach this run's callbacks.
        wifiConnector?.setWifiConnectCallback(null)
        wifiConnector?.cancel()
        wifiConnector = WifiConnector(context, wifiInfoListener31).apply {
            connectWifi(ssid, password, wifiMac)
        }
        wifiConnector?.setWifiConnectCallback(object : IWifiConnectResult {
            override fun onError(code: Int, msg: String) {
                // Errors that arrive after stop are not reported but are still counted.
                if (isRunning) {
                    "wifi connect onError $code $msg....".logD()
                    errorCallback?.invoke(code, msg)
                }
                // The counter is file-level, so it is shared by all instances and all runs; the
                // seventh error (count 7) and every later one clears the cached access-point MAC.
                connectErrorCount++
                if (connectErrorCount > 6) {
                    WifiHelper.clearConnectAPMac()
                }
            }
            override fun onSuccess() {
                // DeviceConnector.stop is posted to the main thread rather than called inline.
                if (DeviceSettingsManager.isT240()) {
                    timeoutHandler.post {
                        DeviceConnector.stop()
                    }
                }
                "wifi connect success....".logD()
                // The MAC is saved only when none was known for this run and the device is not a
                // T240.
                if (wifiMac.isNullOrEmpty() && !DeviceSettingsManager.isT240()) {
                    WifiHelper.saveConnectAPMac2()
                }
                "start startWebSocketServer ....".logD()
                wifiAgent.startWebSocketServer(
                    8081, { code, msg ->
                        if (code != 0) {
                            if (isRunning) {
                                errorCallback?.invoke(code, msg)
                                "start onError $code $msg ....".logD()
                            }
                        }
                    }, {
                        "websocket newClientCallback onSuccess...".logD()
                        // Once a client connects, outgoing writes from the agent are sent over the
                        // socket.
                        wifiAgent.setWriteData {
                            "sendWebSocketMessage ${String(it)}".logD()
                            wifiAgent.sendWebSocketMessage(it)
                        }
                    }, {
                        wifiAgent.reviceWifiData(it)
                    }, { code, message, remote ->
                        if (isRunning) {
                            "closeCallback $code $message ....".logD()
                            errorCallback?.invoke(ErrorCode.DISCONNECT, "\u8bbe\u5907\u65ad\u5f00\u8fde\u63a5")
                        }
                    }, { ex ->
                        if (isRunning) {
                            errorCallback?.invoke(ErrorCode.CONNECT_ERROR, "unknown error ${ex.stackTraceToString()}")
                            "errorCallback unknown error ${ex.stackTraceToString()}....".logD()
                            ex.printStackTrace()
                        }
                    }
                )
            }
        })
        // Drops any timeout left from an earlier start, so only one timeout is pending.
        timeoutHandler.removeCallbacksAndMessages(null)
        timeoutHandler.postDelayed({
            // postDelayed takes milliseconds, so this fires after 60 seconds unless a handshake or
            // stop removes it first.
            if (isRunning) errorCallback?.invoke(
                ErrorCode.CONNECT_TIMEOUT,
                "\u8fde\u63a5\u8d85\u65f6"
            )
        }, 60000L)
    }

    fun stop() {
        // The flag and callbacks are cleared first, so events raised during teardown produce no
        // reports.
        isRunning = false
        this.successCallback = null
        this.errorCallback = null
        wifiAgent.stopWebSocketServer { code, reason ->
            println("stop web socket server....$code,$reason")
        }
        timeoutHandler.removeCallbacksAndMessages(null)
        wifiInfoListener31.unregisterNetworkCallback(context)
        wifiConnector?.cancel()
        wifiAgent.clear()
    }
}
