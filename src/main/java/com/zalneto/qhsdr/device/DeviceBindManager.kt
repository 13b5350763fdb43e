/*
 * Drives pairing with a device and keeps its identity in shared singleton fields. bind() records
 * the serial and token, starts the connector on the main-thread handler and arms a timeout.
 * connectStateObserver turns connector states into BindState values. The observer on
 * bindStateLiveData then fires the pending success or error callback and clears both. init() must
 * run first, because the callbacks are delivered only through that observer.
 */
package com.zalneto.qhsdr.device

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.qihoo.smartvox.device.DeviceConnectState
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.device.util.ScanRspCache
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE
import com.zalneto.qhsdr.device.util.md5

/**
 * 绑定管理类
 */
object DeviceBindManager {
    /**
     * This is the serial of a bind in progress; updateBindState clears it, and sn() prefers it
     * over connectSn.
     */
    internal var bindSn: String? = null

    internal var connectSn: String? = null
    internal var token: String? = null

    //断开连接重新连接时 unbind重置次数
    private var connectRetryUnbindCount = 0
    /**
     * It is passed to every DeviceConnector.start made for the current bind, including retries.
     */
    private var forceUnbind: Boolean = false

    private var onBindSuccess: ((productKey: String, deviceName: String, deviceSecret: String) -> Unit)? =
        null
    private var onBindError: ((errorCode: Int, message: String) -> Unit)? = null

    val bindStateLiveData = MutableLiveData(BindState.UNBIND)

    val handler = Handler(Looper.getMainLooper())

    /**
     * This is the shared failure path. It drops every pending handler task, including the bind
     * timeout, and posting UNBIND lets the observer report the error.
     */
    private fun bindFail() {
        connectSn = null
        bindSn = null
        token = null

        handler.removeCallbacksAndMessages(null)
        bindStateLiveData.postValue(BindState.UNBIND)
    }

    private fun clearBindCallback() {
        onBindError = null
        onBindSuccess = null
    }

    /**
     * The start runnable and the timeout share one handler, so any
     * removeCallbacksAndMessages(null) also cancels the timeout.
     */
    fun bind(
        ssn: String,
        token: String,
        onBindSuccess: ((productKey: String, deviceName: String, deviceSecret: String) -> Unit)? = null,
        onBindError: ((errorCode: Int, message: String) -> Unit)? = null,
        forceUnbind: Boolean = false,
    ) {
        logD("start bind... forceUnbind $forceUnbind")
        connectRetryUnbindCount = 0
        bindStateLiveData.postValue(BindState.BINDING)
        DeviceBindManager.token = token
        connectSn = null
        bindSn = ssn
        DeviceBindManager.onBindSuccess = onBindSuccess
        DeviceBindManager.onBindError = onBindError
        DeviceBindManager.forceUnbind = forceUnbind
        handler.post {
            DeviceConnector.stop()
            DeviceConnector.stateLiveData().observeForever(connectStateObserver)
            DeviceConnector.start(ssn, forceUnbind)
        }
        // The timeout calls onBindError itself and clears the callbacks before posting UNBIND, so
        // the observer does not report a second error.
        handler.postDelayed({
            logD("handshake device timeout...")
            DeviceConnector.stateLiveData().removeObserver(connectStateObserver)
            DeviceConnector.stop()
            DeviceBindManager.onBindError?.invoke(-1, "连接超时")
            clearBindCallback()
            DeviceBindManager.bindSn = null
            DeviceBindManager.token = null
            bindStateLiveData.postValue(BindState.UNBIND)
        }, 60000)
    }

    private fun updateBindState(connectSn: String, token: String) {
        this@DeviceBindManager.token = token
        bindSn = null
        this@DeviceBindManager.connectSn = connectSn
        bindStateLiveData.postValue(BindState.BOUND)
    }

    fun getBindSn() = bindSn

    fun getBindState(): BindState {
        return bindStateLiveData.value ?: BindState.UNBIND
    }

    fun getManufacturerCode(): String {
        // With no device id, or a name shorter than two characters, the require in
        // calculateAuthCodeFullMixed throws IllegalArgumentException.
        val sn = DeviceSettingsManager.deviceInfo.deviceId?.deviceName?.take(2) ?: ""
        val pk = "59"
        logD("pk= $pk sn= $sn")
        return calculateAuthCodeFullMixed(pk, sn)
    }

    /**
     * It keeps the low 8 bits and reduces them mod 62. For 92, 92 % 62 = 30, which gives 'A' + 20
     * = 'U'.
     */
    private fun mapToChar(value: Int): Char {
        val firstMod62 = (value and 0xFF) % 62

        return when {
            firstMod62 < 10 -> '0' + firstMod62               // 映射到 '0'-'9'
            firstMod62 in 10..35 -> 'A' + (firstMod62 - 10)   // 映射到 'A'-'Z'
            else -> 'a' + (firstMod62 - 36)                   // 映射到 'a'-'z'
        }
    }

    /**
     * It throws IllegalStateException when there is no token. Under V2, or for tokens over 16
     * characters, it returns md5_16; otherwise it pads with '0', so "abc" becomes
     * "abc0000000000000".
     */
    fun getToken(): String {
        check(!token.isNullOrEmpty()) {
            "token is null"
        }
        return if (DeviceSettingsManager.isProtocolV2 || token!!.length > 16) md5_16(token!!) else token!!.padEnd(
            16,
            '0'
        )
    }
    fun hasBind(): Boolean {
        return sn() != null
    }

    fun init() {
        bindStateLiveData.observeForever(observer)
    }

    /**
     * Only the last four characters are compared, and both strings must be longer than four. For
     * example, "ABCD1234" matches "XY1234".
     */
    fun isBind(deviceID: String): Boolean {
        val sn = sn() ?: return false
        if (sn.length <= 4 || deviceID.length <= 4)
            return false
        val sn4 = sn.substring(sn.length - 4)
        val deviceId4 = deviceID.substring(deviceID.length - 4)
        return sn4 == deviceId4
    }

    /**
     * For "AB" and "CD": a = 66 xor 67 = 1 and b = 65 xor 68 = 5, so r = 5*17 + 1*7 = 92. The high
     * byte 0 maps to '0' and the low byte 92 maps to 'U', giving "0U".
     */
    fun calculateAuthCodeFullMixed(companyCode: String, deviceCode: String): String {
        require(companyCode.length >= 2 && deviceCode.length >= 2) {
            "companyCode 与 deviceCode 长度至少为 2"
        }

        val c0 = companyCode[0].code and 0xFF
        val c1 = companyCode[1].code and 0xFF
        val d0 = deviceCode[0].code and 0xFF
        val d1 = deviceCode[1].code and 0xFF

        val a = c1 xor d0
        val b = c0 xor d1

        val r = Integer.remainderUnsigned(b * 17 + a * 7, 65535)

        val highByte = (r and 0xFF00).ushr(8)
        val lowByte = r and 0x00FF

        return "${mapToChar(highByte)}${mapToChar(lowByte)}"
    }


    /**
     * It returns characters 8 through 23 of the lowercased md5() string.
     */
    fun md5_16(input: String): String {
        logD("md5 string")
        val md5String = input.md5().lowercase()
        logD("md5_16")
        return md5String.substring(8, 24)
    }

    fun release() {
        bindStateLiveData.removeObserver(observer)
        bindSn = null
        connectSn = null
        token = null
        clearBindCallback()
    }

    fun setBindSn(bindSn: String?) {
        DeviceBindManager.bindSn = bindSn
    }

    /**
     * Empty strings count as absent, so an empty bindSn falls through to connectSn.
     */
    fun sn(): String? {
        return bindSn?.takeIf { it.isNotEmpty() } ?: connectSn?.takeIf { it.isNotEmpty() }
    }

    /**
     * If a different non-empty serial is held, it disconnects, re-registers the observer and waits
     * 500 ms before switching. Both paths end with the state BOUND and bindSn cleared.
     */
    fun connectDevice(sn: String, token: String) {
        val hasBind = sn().let {
            !it.isNullOrEmpty()
        }

        if (hasBind && sn() != sn) {
            SmartVox.disconnect()
            init()
            Handler(Looper.getMainLooper()).postDelayed({
                updateBindState(sn, token)
                DeviceConnector.start(sn, false)
            }, 500)
        } else {
            updateBindState(sn, token)
            DeviceConnector.start(sn, false)
        }
    }

    /**
     * Only on command success are the scan cache, identity, settings and state monitor reset and
     * UNBIND posted; a failure reports only -1.
     */
    fun unbind(
        onSuccess: (() -> Unit)? = null,
        onError: ((errorCode: Int) -> Unit)? = null,
        cleanType: Int = 1,
    ) {
        SmartVox.postCmd({
            it.unbind(cleanType)
        }, {

            val sn = sn()
            if (sn != null) {
                ScanRspCache.clear(sn)
            }
            connectSn = null
            token = null
            setBindSn(null)
            onSuccess?.invoke()
            bindStateLiveData.postValue(BindState.UNBIND)
            DeviceConnector.getStateMonitor().reset()
            DeviceSettingsManager.clear()
        }, {
            it.printStackTrace()
            onError?.invoke(-1)
            logE("unbind post error $it")
        }, false, CommandType.UNBIND)
    }

    /**
     * NONE with a bindSn restarts the connector at most twice, as the counter goes 0 to 1 to 2,
     * and the third NONE calls bindFail.
     */
    private val connectStateObserver = Observer<DeviceConnectState> {
        logD("handshake device state " + it + "...")
        if (it == DeviceConnectState.CONNECTED) {
            handler.removeCallbacksAndMessages(null)
            bindStateLiveData.postValue(BindState.BOUND)
        } else if (it == DeviceConnectState.HANDSHAKE_ERROR) {
            bindFail()
        } else if (it == DeviceConnectState.NONE) {
            bindSn?.also {
                if (connectRetryUnbindCount < 2) {
                    connectRetryUnbindCount += 1
                    DeviceConnector.stop()
                    DeviceConnector.start(it, forceUnbind)
                } else {
                    bindFail()
                }
            }
        }
    }

    /**
     * Every state change detaches connectStateObserver. BOUND without a deviceId keeps the
     * callbacks waiting; with one, onBindSuccess runs once and the connector restarts.
     */
    private var observer: Observer<BindState> = Observer {
        DeviceConnector.stateLiveData().removeObserver(connectStateObserver)
        when (it) {
            BindState.BOUND -> {
                val deviceId = DeviceSettingsManager.deviceInfo.deviceId
                if (deviceId != null) {
                    logD("invoke onBindSuccess $onBindSuccess")
                    onBindSuccess?.invoke(
                        deviceId.productKey,
                        deviceId.deviceName,
                        deviceId.deviceSecret,
                    )
                    clearBindCallback()
                    sn()?.also {
                        DeviceConnector.start(it, false)
                    }
                }
            }

            // A still-pending error callback receives HANDSHAKE_ERROR's value, and the connector
            // stops.
            BindState.UNBIND -> {
                onBindError?.let { callback ->
                    callback.invoke(DeviceConnectState.HANDSHAKE_ERROR.value, "握手失败")
                    DeviceConnector.stop()
                }
                clearBindCallback()
            }

            else -> {}
        }
    }
}
