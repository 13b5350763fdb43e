/*
 * BleConnector drives a Bluetooth LE link to one bound device and reports its progress through
 * stateMonitor. start either connects straight to a cached MAC address or scans; onDeviceFound
 * connects only to bound serial numbers. Once connected, onServicesDiscovered enables
 * notifications and runs handShake, whose result decides the final state. Incoming data goes to
 * agentPoster and then to the extra listeners, and each write completion releases agentPoster's
 * next send. start sets deviceId, scanRsp and forceUnbind, and the callbacks read them later, so
 * start must run before any disconnect callback.
 */
package com.qihoo.smartvox.device.connector.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.qihoo.smartvox.device.BleAgentPoster
import com.qihoo.smartvox.device.DeviceConnectState
import com.qihoo.smartvox.device.DeviceStateMonitor
import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.DeviceBindManager
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.DeviceSettingsManager
import com.zalneto.qhsdr.device.OnScanTimeoutListener
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.connector.IConnector
import com.zalneto.qhsdr.device.connector.ble.BleManager
import com.zalneto.qhsdr.device.connector.ble.OnCharacteristicWriteListener
import com.zalneto.qhsdr.device.connector.ble.OnDataReceivedListener
import com.zalneto.qhsdr.device.connector.ble.OnDeviceConnectedListener
import com.zalneto.qhsdr.device.connector.ble.OnDeviceDisconnectedListener
import com.zalneto.qhsdr.device.connector.ble.OnDeviceFoundListener
import com.zalneto.qhsdr.device.connector.ble.OnMTUChangedFailedListener
import com.zalneto.qhsdr.device.connector.ble.OnServicesDiscoveredListener
import com.zalneto.qhsdr.device.model.BleDevice
import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.qhsdr.device.util.ScanRspCache
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE
import java.util.UUID

class BleConnector(
    private val stateMonitor: DeviceStateMonitor,
    private val blueAgent: BlueAgent,
    private val connector: DeviceConnector
) :
    IConnector, OnDeviceFoundListener, OnDeviceConnectedListener,
    OnDataReceivedListener, OnServicesDiscoveredListener,
    OnDeviceDisconnectedListener, OnCharacteristicWriteListener, OnMTUChangedFailedListener {

    // 扫描超时时间
    private val scanTimeoutMillis = 60 * 1000L

    private var bleManager: BleManager = BleManager.getInstance(SmartVox.appContext)
    /**
     * Queues commands for blueAgent; this class feeds it write completions through onSendComplete
     * and incoming bytes through onDataReceived.
     */
    internal val agentPoster = BleAgentPoster(this, blueAgent)

    /**
     * Receives scan results for devices that are not bound; postValue hands each value to the main
     * thread.
     */
    private val foundDevices = MutableLiveData<BleDevice>()

    /**
     * Set by onDeviceFound and cleared by start and stop. A cache-hit connection leaves it null,
     * so nothing is cached after that handshake.
     */
    private var scanRsp: ScanRsp? = null

    /**
     * Assigned only in start; a forceUnbind disconnect reads it, so reading it before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var deviceId: String
    /**
     * Characteristic that send writes outgoing bytes to.
     */
    private val characteristicFromAppUUID: UUID =
        UUID.fromString("00002bb1-0000-1000-8000-00805f9b34fb")
    /**
     * Characteristic whose notifications are enabled after service discovery, carrying data from
     * the device.
     */
    private val characteristicFromDeviceUUID: UUID =
        UUID.fromString("00002bb0-0000-1000-8000-00805f9b34fb")

    // 电量服务UUID
    private val batteryServiceUUID = com.qihoo.smartvox.device.connector.ble.batteryServiceUUID

    /**
     * The handshake result calls removeCallbacksAndMessages(null), which cancels every pending
     * runnable here: the 10 s timeout, the delayed failure and any queued connector.stop.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * With this set, a handshake reply of status 1 triggers unbind(1), and the next disconnect
     * restarts the connection instead of stopping.
     */
    private var forceUnbind = false

    // 额外的数据接收监听器
    private val dataReceiveListeners = mutableSetOf<(ByteArray) -> Unit>()

    /**
     * The found listener is added, but each other listener is set, so it replaces any earlier
     * listener of that kind.
     */
    init {
        bleManager.addOnDeviceFoundListener(this)
        bleManager.setOnDeviceConnectedListener(this)
        bleManager.setOnDataReceivedListener(this)
        bleManager.setOnServicesDiscoveredListener(this)
        bleManager.setOnDeviceDisconnectedListener(this)
        bleManager.setOnCharacteristicWriteListener(this)
        bleManager.setOnMTUChangeFailedListener(this)
    }

    /**
     * Listeners run after agentPoster for every packet; because this is a Set, adding the same
     * lambda instance twice still invokes it once.
     */
    fun addDataReceiveListener(listener: (ByteArray) -> Unit) {
        dataReceiveListeners.add(listener)
    }

    fun clearDataReceiveListener() {
        dataReceiveListeners.clear()
    }

    fun connectDevice(device: BluetoothDevice) {
        logD("connectDevice...." + device)
        bleManager.connect(device)
        stateMonitor.postState(DeviceConnectState.CONNECTING)
    }

    /**
     * First lambda answers the device's SSN with the token and manufacturer code; second lambda
     * handles the handshake result. postSuccess arms a timeout and postError fails immediately.
     */
    override fun handShake() {
        stateMonitor.postState(DeviceConnectState.HAND_SHAKING)
        agentPoster.postWithDelay(
            post = {
                blueAgent.handshake({
                    logD("handshake ssn ${com.zalneto.logger2.LogSanitizer.maskAfterPlus(it.ssn)}....")

                    // 更新设备基础信息
                    DeviceSettingsManager.updateDeviceInfoFromSSNResponse(it)

                    val token = DeviceBindManager.getToken()
                    val productCode = DeviceBindManager.getManufacturerCode()
                    logD("handshake set token ${com.zalneto.logger2.LogSanitizer.maskTail(token)}, productCode: $productCode")
                    arrayOf(token, productCode)
                }, {
                    mainHandler.removeCallbacksAndMessages(null)
                    logD("handshake result: $it, forceUnbind $forceUnbind")
                    // Example: forceUnbind true and status 1 leads to unbind(1). Status 1 without
                    // forceUnbind falls through to the failure branch, as does any status other
                    // than 0.
                    if (forceUnbind && it.status == 1) {
                        blueAgent.unbind(1)
                    } else if (it.status == 0) {
                        logD("handshake success....")
                        stateMonitor.onHandShakeSuccess()
                        // 根据握手结果更新设备信息
                        DeviceSettingsManager.updateDeviceInfoFromHandshakeResponse(it)

                        //保存scanRsp
                        DeviceSettingsManager.deviceInfo.deviceId?.deviceName?.let { deviceName ->
                            if (!ScanRspCache.hasCached(deviceName)) {
                                // Caches only when no entry exists for deviceName and both
                                // curDevice and scanRsp are non-null.
                                bleManager.curDevice?.let { curDevice ->
                                    scanRsp?.let {
                                        logD("save scanRsp " + it)
                                        ScanRspCache.cacheScanRsp(
                                            curDevice.address,
                                            it,
                                            curDevice.name,
                                            true,
                                            deviceName
                                        )
                                    }
                                }
                            }
                        }
                        // Leaves only the result lambda, not handShake.
                        return@handshake
                    } else {
                        // T240 先断开连接，再延迟通知握手失败
                        if (DeviceSettingsManager.isT240()) {
                            // On T240 the link is dropped first, and failure is reported 2000 ms
                            // later, unless a later handshake result clears mainHandler.
                            bleManager.disconnect()
                            mainHandler.postDelayed({
                                stateMonitor.onHandShakeFailed()
                            }, 2000)
                        } else {
                            stateMonitor.onHandShakeFailed()
                        }
                    }
                })
            },
            postSuccess = {
                // 超时后仍在握手则判定握手失败
                mainHandler.postDelayed({
                    // Fires 10000 ms after posting; it fails only if the state is still
                    // HAND_SHAKING, and a result arriving earlier cancels it.
                    if (stateMonitor.state.value == DeviceConnectState.HAND_SHAKING) {
                        stateMonitor.onHandShakeFailed()
                    }
                }, 10000)
            },
            postError = {
                logE("handshake failed...." + it)
                stateMonitor.onHandShakeFailed()
            },
            waitResponse = true,
            cmd = CommandType.HANDSHAKE
        )
    }

    fun getAgentPoster(): BleAgentPoster {
        return agentPoster
    }

    fun getBlueAgent(): BlueAgent {
        return blueAgent
    }

    fun getMtu(): Int {
        return bleManager.getMTU()
    }

    fun isBluetoothEnabled(): Boolean {
        return bleManager.isBluetoothEnabled
    }

    fun switchToHighMode() {
        bleManager.setHighMode()
    }

    fun startScanning(listener: OnScanTimeoutListener) {
        logD("startScan....")
        stateMonitor.postState(DeviceConnectState.SCANNING)
        // Scans for at most scanTimeoutMillis, which is 60 × 1000 = 60000 ms; the listener is
        // handed to bleManager.
        bleManager.startScan(scanTimeoutMillis, listener)
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        // Skips the log while a record file is syncing, so that bulk writes do not log once each.
        if (!RecordFileManager.isSycning()) {
            logD("onCharacteristicWrite...." + status)
        }
        // 每次send会触发，success或fail,通知发送完成
        agentPoster.onSendComplete()
    }

    override fun onDataReceived(data: ByteArray) {
        agentPoster.onDataReceived(data)
        dataReceiveListeners.forEach {
            it.invoke(data)
        }
    }

    override fun onDeviceConnected() {
        logD("onDeviceConnected....")
    }

    override fun onDeviceDisconnected() {
        // Three outcomes: a force-unbind reconnect, an ignored disconnect while scanning, or a
        // full stop.
        logD("onDeviceDisconnected.... forceUnbind $forceUnbind")
        if (forceUnbind) {
            stateMonitor.postState(DeviceConnectState.SCANNING)
            // Passing false clears forceUnbind, so the next disconnect does not reconnect again;
            // deviceId from the earlier start is reused.
            start(deviceId, object : OnScanTimeoutListener {
                override fun onTimeout() {
                    logD("force unbind reconnect timeout....")
                }
            }, false)
        } else {
            // While scanning, a disconnect changes nothing. Otherwise connector.stop runs on the
            // main thread, and NONE is posted straight away.
            if (stateMonitor.state.value != DeviceConnectState.SCANNING) {
                mainHandler.post {
                    this.connector.stop()
                }
                stateMonitor.postState(DeviceConnectState.NONE)
            }
        }
    }

    override fun onFailed(code: Int) {

    }

    @SuppressLint("MissingPermission")
    override fun onDeviceFound(device: ScanResult, bleDevice: BleDevice, rsp: ScanRsp) {
        // Only devices whose serial number is bound are connected; every other result goes to
        // foundDevices.
        if (DeviceBindManager.isBind(bleDevice.sn)) {
            logD("onDeviceFound...." + bleDevice)
            // 发现设备，停止扫描，连接设备
            this.scanRsp = rsp
            device.device?.let {
                connectDevice(it)
            }
            // 根据扫描结果更新设备信息和名称
            DeviceSettingsManager.updateDeviceInfoFromScanRsp(rsp)
            DeviceSettingsManager.updateName(device.device?.name)
            // Scanning stops after the connect request is made.
            bleManager.stopScan()
        } else {
            foundDevices.postValue(bleDevice)
        }
    }

    override fun onServicesDiscovered(services: List<BluetoothGattService>) {
        logD("onServicesDiscovered....$" + services.joinToString(","))
        // 开启设备特征通知
        bleManager.enableNotification(bleServiceUUID, characteristicFromDeviceUUID)
        // The handshake is skipped when DeviceConnector already reports a connection.
        if (!DeviceConnector.isConnected()) {
            handShake()
        }
    }

    override fun release() {
        stop()
    }

    /**
     * Returns false rather than throwing when bleManager.sendData raises an exception.
     */
    override fun send(bytes: ByteArray, needCheck: Boolean): Boolean {
        try {
            return bleManager.sendData(
                bleServiceUUID,
                characteristicFromAppUUID,
                bytes, needCheck
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    override fun start(
        deviceId: String,
        timeoutListener: OnScanTimeoutListener,
        forceUnbind: Boolean
    ) {
        logD("ble start connect.... $deviceId, forceUnbind $forceUnbind")
        this.deviceId = deviceId
        // Clears the previous scan response so that a stale one is never cached for the new
        // device.
        this.scanRsp = null
        this.forceUnbind = forceUnbind

        //若缓存中相同deviceId，就直接进入连接
        val info = ScanRspCache.getScanInfoBySN(deviceId)
        // A cached serial number skips scanning: the cached scan response and name update device
        // info, and the MAC is connected directly, with a scan using the same timeout listener
        // given to connect as its callback.
        if (info != null) {
            logD("get from scanRsp cache $info....")
            DeviceSettingsManager.updateDeviceInfoFromScanRsp(info.scanRsp)
            DeviceSettingsManager.updateName(info.name)
            bleManager.connect(info.mac) {
                startScanning(timeoutListener)
            }
            stateMonitor.postState(DeviceConnectState.CONNECTING)
            return
        }

        startScanning(timeoutListener)
    }

    override fun stop() {
        // Order: drop the scan response, disconnect, reset queued commands in agentPoster, then
        // report NONE.
        scanRsp = null
        bleManager.disconnect()
        agentPoster.reset()
        stateMonitor.postState(DeviceConnectState.NONE)
    }
}
