/*
 * Wraps Android Bluetooth LE as a single app-wide instance that scans, connects, writes and
 * forwards notifications for one device at a time. Scan results whose name passes DeviceNamePrefix
 * are parsed into ScanRsp, cached in ScanRspCache and handed to every found-listener. A connection
 * then runs a fixed setup chain: connected state, high priority, a 2M PHY request (Android 8.0+, 3
 * s fallback), an MTU request (5 s fallback to 23), then service discovery (5 s busy check),
 * ending in the services-discovered listener. bluetoothGatt is the shared current link, and GATT
 * callbacks mostly ignore any other gatt. Each timer has its own main-looper Handler, and
 * disconnect clears all of them.
 */
package com.zalneto.qhsdr.device.connector.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.annotation.RequiresPermission
import androidx.core.content.ContextCompat

import com.qihoo.smartvox.device.connector.ble.BleConnector
import com.zalneto.qhsdr.core.ByteUtils
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.DeviceSettingsManager
import com.zalneto.qhsdr.device.OTAManager
import com.zalneto.qhsdr.device.OnScanTimeoutListener
import com.zalneto.qhsdr.device.RecordFileManager
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.model.BleDevice
import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.qhsdr.device.model.ScanRspV2
import com.zalneto.qhsdr.device.util.DeviceNamePrefix
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.device.util.logE
import com.zalneto.qhsdr.device.util.logI
import com.zalneto.qhsdr.device.util.ScanRspCache

import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 蓝牙管理类
 */
class BleManager private constructor(private val context: Context) {
    /**
     * The one live connection. connect replaces it and disconnect nulls it, and most GATT
     * callbacks compare against it to drop events from an older, closed gatt.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Fetched again on every startScan; stopScan uses whichever scanner was fetched last.
     */
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    private val bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Null when the device has no Bluetooth adapter, in which case isBluetoothEnabled is false and
     * scans and connects return early.
     */
    val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
    /**
     * Holds the requested value while an MTU request is pending, the negotiated value after
     * success and BLE's default after a timeout. getMTU returns whichever is current.
     */
    private var defaultMtu = 247
    /**
     * Each kind of timer has its own Handler so that removeCallbacksAndMessages(null) cancels only
     * that kind; disconnect clears all five.
     */
    private val scanTimeoutHandler = Handler(Looper.getMainLooper())
    private val systemBleBusyCheckHandler = Handler(Looper.getMainLooper())
    private val mtuTimeoutHandler = Handler(Looper.getMainLooper())
    private val connectTimeoutHandler = Handler(Looper.getMainLooper())
    private val setPhyTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * A LinkedHashSet notifies listeners in the order they were added and ignores adding the same
     * listener twice.
     */
    private var onDeviceFoundListenerSet: MutableSet<OnDeviceFoundListener> =
        LinkedHashSet<OnDeviceFoundListener>()
    private var onDeviceConnectedListener: OnDeviceConnectedListener? = null
    private var onDeviceDisconnectedListener: OnDeviceDisconnectedListener? = null
    private var onServicesDiscoveredListener: OnServicesDiscoveredListener? = null
    private var onDataReceivedListener: OnDataReceivedListener? = null
    private var onCharacteristicWriteListener: OnCharacteristicWriteListener? = null
    private var onScanFailedListener: OnScanFailedListener? = null
    private var onMTUChangedFailedListener: OnMTUChangedFailedListener? = null
    /**
     * Set after connectGatt is issued; disconnect does not clear it.
     */
    var curDevice: BluetoothDevice? = null

    /**
     * Recomputed on each sendData from the target characteristic's PROPERTY_WRITE bit.
     */
    private var supportWriteResponse = true
    /**
     * Makes the setup chain in onConnectionStateChange run once per connection; connect,
     * disconnect and STATE_DISCONNECTED reset it.
     */
    private val hasConnected: AtomicBoolean = AtomicBoolean(false)
    /**
     * Set only when onMtuChanged reports success; once true, setMtu sends no further request.
     */
    private val hasMTUConfigured: AtomicBoolean = AtomicBoolean(false)

    /**
     * 请求将当前连接设置为高优先级（BluetoothGatt.CONNECTION_PRIORITY_HIGH）模式
     */
    @RequiresPermission("android.permission.BLUETOOTH_CONNECT")
    fun setHighMode() {
        // requestConnectionPriority only reports whether the request was started; nothing is
        // logged when there is no gatt or the request is refused.
        if (bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) == true) {
            Log.d("BleManager", "连接优先级设置请求已发送")
        }
    }

    /**
     * Asks for balanced priority. On Android 12+ it does nothing without BLUETOOTH_CONNECT.
     */
    private fun modifyConnectionParameters(gatt: BluetoothGatt) {
        val priority = BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        logD("modifyConnectionParameters: $priority")
        //API 31后增加权限检测
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                logD("modifyConnectionParameters PackageManager permission denied")
                return
            } else {
                gatt.requestConnectionPriority(priority)
            }
        } else {
            gatt.requestConnectionPriority(priority)
        }
    }

    /**
     * The RSSI read is asynchronous: the boolean logged here only says whether the request
     * started, and the value arrives later in onReadRemoteRssi.
     */
    private fun readLastRssi(gatt: BluetoothGatt) {
        if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val result = gatt.readRemoteRssi()
        logD("readLastRssi read Rssi: $result")
    }

    /**
     * Reached from onPhyUpdate or from the 3 s PHY fallback, and returns at once after a
     * successful MTU change. It asks for 517 bytes and arms a 5 s timer that onMtuChanged cancels.
     * If that timer fires, MTU drops to 23 and service discovery starts anyway. A second 5 s timer
     * then marks the system as busy unless onServicesDiscovered cancels it first.
     */
    @SuppressLint("MissingPermission")
    private fun setMtu(gatt: BluetoothGatt?) {
        if (!hasMTUConfigured.get()) {
            // 配置 MTU
            logD("onPhyUpdate request mtu $gatt ")
            defaultMtu = 517
            gatt?.requestMtu(defaultMtu)

            // Clears any earlier busy signal at the start of each attempt, so only a fresh
            // discovery timeout can raise it again.
            DeviceConnector.bleSystemBusyStateLiveData.postValue(false)
            mtuTimeoutHandler.postDelayed({
                logD("request mtu timeout...")
                // Unanswered, the link keeps BLE's default ATT MTU.
                defaultMtu = DEFAULT_ATT_MTU
                gatt?.discoverServices()  // 服务发现
                // 启动超时检测
                systemBleBusyCheckHandler.postDelayed({
                    logD("systemBleBusyCheckHandler discoverServices timeout...")
                    DeviceConnector.bleSystemBusyStateLiveData.postValue(true)  // 触发蓝牙繁忙回调
                }, 5000)
            }, 5000)
        }
    }

    /**
     * Stays Int.MIN_VALUE until an RSSI read succeeds.
     */
    private var lastKnownRssi = Int.MIN_VALUE

    fun addOnDeviceFoundListener(listener: OnDeviceFoundListener) {
        onDeviceFoundListenerSet.add(listener)
    }

    /**
     * Returns silently when Bluetooth is off or, on Android 12+, when BLUETOOTH_CONNECT is
     * missing. The previous gatt is disconnected and closed before the new one is created, and
     * both flags are reset so the setup chain runs again for the new link. autoConnect false asks
     * for a direct connection attempt.
     */
    @SuppressLint("MissingPermission")
    fun connect(device: BluetoothDevice) {
        if (!this.isBluetoothEnabled) {
            logD("Bluetooth is not enabled")
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val hasConnectPermission = ContextCompat.checkSelfPermission(
                SmartVox.appContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED

            if (!hasConnectPermission) {
                logD("Bluetooth has no connect permission")
                return
            }
        }

        // The device name is stored before connecting; a device without a cached name leaves the
        // stored name unchanged.
        device.name?.let { DeviceSettingsManager.updateName(it) }

        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        hasConnected.set(false)
        hasMTUConfigured.set(false)

        bluetoothGatt = device.connectGatt(
            context,
            false,
            gattCallback
        )
        curDevice = device
    }

    /**
     * Flags are reset first. The gatt reference is dropped even when Bluetooth is off, and
     * exceptions are printed and swallowed. The disconnected listener is not called from here.
     */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        hasConnected.set(false)
        hasMTUConfigured.set(false)
        try {
            if (this.isBluetoothEnabled) {
                bluetoothGatt?.disconnect()
                bluetoothGatt?.close()
            }
            bluetoothGatt = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Also cancels pending scan, connect, PHY, MTU and busy-check timers.
        scanTimeoutHandler.removeCallbacksAndMessages(null)
        connectTimeoutHandler.removeCallbacksAndMessages(null)
        setPhyTimeoutHandler.removeCallbacksAndMessages(null)
        mtuTimeoutHandler.removeCallbacksAndMessages(null)
        systemBleBusyCheckHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns without effect when the service or characteristic is missing or lacks NOTIFY.
     * Notifications are first enabled locally, then the Client Characteristic Configuration
     * descriptor (0x2902) is written so the peripheral starts sending. Values then arrive in
     * onCharacteristicChanged. Any exception is treated as a lost link: the listener is told and
     * the connection is torn down.
     */
    @SuppressLint("MissingPermission")
    fun enableNotification(serviceUuid: UUID, characteristicUuid: UUID) {
        val service = bluetoothGatt?.getService(serviceUuid)
        logD("enableNotification service: $service")
        val characteristic = service?.getCharacteristic(characteristicUuid)
        logD("enableNotification characteristic: $characteristic")
        if (characteristic != null) {
            try {
                if ((characteristic.getProperties() and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                    bluetoothGatt?.setCharacteristicNotification(characteristic, true)
                    val descriptor = characteristic.getDescriptor(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                    )
                    descriptor?.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    bluetoothGatt?.writeDescriptor(descriptor)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onDeviceDisconnectedListener?.onDeviceDisconnected()
                disconnect()
            }
        }
    }

    fun getMTU(): Int {
        return defaultMtu
    }

    /**
     * Android 12+ needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions need
     * ACCESS_FINE_LOCATION.
     */
    fun hasBleScanPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    val isBluetoothEnabled: Boolean
        get() = bluetoothAdapter != null && bluetoothAdapter.isEnabled

    fun removeOnDeviceFoundListener(listener: OnDeviceFoundListener) {
        onDeviceFoundListenerSet.remove(listener)
    }

    /**
     * Returns true only when the write request was accepted locally; completion is reported later
     * through onCharacteristicWrite. A failed first write can block the calling thread for 500 ms.
     */
    @SuppressLint("MissingPermission")
    @Throws(InterruptedException::class)
    fun sendData(
        serviceUuid: UUID,
        characteristicUuid: UUID,
        data: ByteArray,
        needResponse: Boolean = true
    ): Boolean {
        logI("BLE", "write ${ByteUtils.bytesToHexStr(data)}")
        val service = bluetoothGatt?.getService(serviceUuid)
        val characteristic = service?.getCharacteristic(characteristicUuid)

        // A characteristic that exists but has neither write property is rejected before the
        // connection checks.
        if (characteristic!=null && (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
            && (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
            logD("BLE", "该特征不支持写入")
            return false
        }
        // Covers no gatt, services not yet discovered, and a service or characteristic missing
        // from the device.
        if (bluetoothGatt?.device == null || bluetoothGatt?.services.isNullOrEmpty() || characteristic == null) {
            logD("BLE", "设备已断开或未发现服务")
            return false
        } else {
            supportWriteResponse = ((characteristic?.properties ?: 0) and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
            if (!RecordFileManager.isSycning() && !OTAManager.isUpdating())
                logD("supportWriteResponse: $supportWriteResponse")

            characteristic?.value = data
            // A write with response needs both the caller's request and the PROPERTY_WRITE bit.
            // For example, needResponse true on a characteristic with only WRITE_NO_RESPONSE is
            // sent without response.
            characteristic?.writeType = if (needResponse && supportWriteResponse)
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            else
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            var result = bluetoothGatt?.writeCharacteristic(characteristic)

            //写入失败时快速重试一次（首字节为 3 的数据不重试）
            if (data.isNotEmpty() && data[0] != 3.toByte() && result != true) {
                if (!RecordFileManager.isSycning() && !OTAManager.isUpdating()) {
                    logD("writeCharacteristic failed, retry...")
                }
                Thread.sleep(500)
                result = bluetoothGatt?.writeCharacteristic(characteristic)
            }
            if (!RecordFileManager.isSycning() && !OTAManager.isUpdating()) {
                logD("result: $result, ble send data: ${ByteUtils.bytesToHexStr(data)}")
            }

            return result == true
        }
    }

    fun setOnCharacteristicWriteListener(listener: OnCharacteristicWriteListener) {
        onCharacteristicWriteListener = listener
    }

    fun setOnDataReceivedListener(listener: OnDataReceivedListener) {
        onDataReceivedListener = listener
    }

    fun setOnDeviceConnectedListener(listener: OnDeviceConnectedListener) {
        onDeviceConnectedListener = listener
    }

    fun setOnDeviceDisconnectedListener(listener: OnDeviceDisconnectedListener) {
        onDeviceDisconnectedListener = listener
    }

    /**
     * Stores the BleConnector as the MTU-failure listener, so BleConnector must implement
     * OnMTUChangedFailedListener.
     */
    fun setOnMTUChangeFailedListener(bleConnector: BleConnector) {
        onMTUChangedFailedListener = bleConnector
    }

    fun setOnScanFailedListener(listener: OnScanFailedListener) {
        onScanFailedListener = listener
    }

    fun setOnServicesDiscoveredListener(listener: OnServicesDiscoveredListener) {
        onServicesDiscoveredListener = listener
    }

    /**
     * A single callback instance is used so that stopScan can stop the scan that startScan began.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        // Cancelling the timeout here means the caller's OnScanTimeoutListener is not called after
        // a scan failure.
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            onScanFailedListener?.onScanFailed(errorCode)
            scanTimeoutHandler.removeCallbacksAndMessages(null)
        }

        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            // Results without a scan record are skipped entirely, including the connected check
            // below.
            result.scanRecord?.let { scanRecord ->
                val deviceName = result.device.name

                // Only names accepted by DeviceNamePrefix are parsed. Records that
                // ScanRsp.fromBytes cannot parse produce no callback.
                if (DeviceNamePrefix.isValidDeviceName(deviceName)) {
                    //下面是对接收到的广播数据进行解析操作
                    scanRecord.bytes?.let {
                        ScanRsp.fromBytes(it)?.let { rsp ->
                            logD("name $deviceName scanning rsp $rsp")
                            val bleDeviceName = deviceName
                            // A ScanRspV2 record uses the advertised name as its serial number;
                            // other records use rsp.sn.
                            val bleDeviceSN = if (rsp is ScanRspV2) deviceName else rsp.sn

                            ScanRspCache.cacheScanRsp(
                                result.device.address,
                                rsp,
                                bleDeviceName
                            )

                            // The first matching device cancels the scan timeout, so onTimeout
                            // fires only when nothing matched in time. The scan itself keeps
                            // running.
                            scanTimeoutHandler.removeCallbacksAndMessages(null)

                            for (listener in onDeviceFoundListenerSet) {
                                listener.onDeviceFound(result, BleDevice(bleDeviceName, bleDeviceSN), rsp)
                            }
                        }
                    }
                }

                // Once DeviceConnector reports a connection, the next result with a record stops
                // the scan, posted to the main looper.
                if (DeviceConnector.isConnected()) {
                    scanTimeoutHandler.post { this@BleManager.stopScan() }
                }
            }
        }
    }

    /**
     * Synchronized with stopScan, and it stops any running scan and its timeout before starting. A
     * null filter list reports every advertiser and leaves the filtering to scanCallback. A
     * timeout of 0 means no automatic stop. Without permission, the listener's onTimeout is called
     * at once.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun startScan(timeoutMillis: Long = 0, listener: OnScanTimeoutListener? = null) {
        if (!this.isBluetoothEnabled) {
            logD("Bluetooth is not enabled")
            return
        }
        bluetoothLeScanner = bluetoothAdapter?.getBluetoothLeScanner()
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_BALANCED)  //设置搜索模式（影响耗电量）
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)  //"通过回调类型"参数控制如何回调广播广播包
            .build()
        stopScan()

        try {
            logD("check scan permission....")
            if (this.hasBleScanPermission(context)) {
                bluetoothLeScanner?.startScan(null, scanSettings, scanCallback)

                if (timeoutMillis > 0) {
                    scanTimeoutHandler.postDelayed({
                        listener?.onTimeout()
                        stopScan()
                    }, timeoutMillis)
                }
            } else {
                logD("has no scan permission....")
                listener?.onTimeout()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The scanner is only called while the adapter is enabled, but the pending timeout is cleared
     * in every case.
     */
    @SuppressLint("MissingPermission")
    @Synchronized
    fun stopScan() {
        try {
            if (this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled) {
                logD("stop scan...")
                bluetoothLeScanner?.stopScan(scanCallback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        scanTimeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Most callbacks return early for a gatt other than bluetoothGatt. The exceptions are
     * onPhyUpdate and onReadRemoteRssi, which do not check; onServicesDiscovered and onMtuChanged
     * clear their timers before checking.
     */
    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            logD("onConnectionStateChange status:$status")
            if (bluetoothGatt != gatt) return

            super.onConnectionStateChange(gatt, status, newState)

            when (newState) {
                // Cancels the 3 s error timer armed by connect(String), so onError does not fire
                // for a link that came up.
                BluetoothProfile.STATE_CONNECTED -> {
                    stopScan()
                    connectTimeoutHandler.removeCallbacksAndMessages(null)

                    // Below Android 8.0 there is no PHY step. MTU 517 is requested directly,
                    // without setMtu's timeout or busy check.
                    if (!hasConnected.get()) {
                        hasConnected.set(true)
                        onDeviceConnectedListener?.onDeviceConnected()

                        setHighMode()

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            logD("modifyConnectionParameters setPreferredPhy ing...")
                            //开始更新2M的phy
                            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                            // If onPhyUpdate does not arrive within 3 s, setup moves on to the MTU
                            // step anyway; onPhyUpdate cancels this timer when it does arrive.
                            setPhyTimeoutHandler.postDelayed({
                                logD("modifyConnectionParameters setPreferredPhy timeout...")
                                setMtu(gatt)
                            }, 3000L)
                        } else {
                            defaultMtu = 517
                            gatt.requestMtu(defaultMtu)
                        }
                    }
                }

                // The gatt is not closed here; connect or disconnect does that.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    hasConnected.set(false)
                    hasMTUConfigured.set(false)

                    onDeviceDisconnectedListener?.onDeviceDisconnected()
                }

                // Starts an RSSI read while the link is going down; the value lands in
                // lastKnownRssi.
                BluetoothProfile.STATE_DISCONNECTING -> readLastRssi(gatt)
            }
        }

        // The busy-check timer is cleared even for a foreign gatt. Services are forwarded only on
        // GATT_SUCCESS.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            systemBleBusyCheckHandler.removeCallbacksAndMessages(null)
            if (bluetoothGatt != gatt) return

            logD("onServicesDiscovered status: $status")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServicesDiscoveredListener?.onServicesDiscovered(gatt.services)
            }
        }


        // Whether PHY negotiation succeeded or failed, setup continues to the MTU step.
        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            setPhyTimeoutHandler.removeCallbacksAndMessages(null)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logD("PHY", "协商成功！TX: $txPhy, RX: $rxPhy")
                if (txPhy == BluetoothDevice.PHY_LE_2M && rxPhy == BluetoothDevice.PHY_LE_2M) {
                    logD("PHY", "已启用 2M 高速模式")
                }
            } else {
                logD("PHY", "协商失败，错误码: $status")
            }
            setMtu(gatt)
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            mtuTimeoutHandler.removeCallbacksAndMessages(null)
            if (bluetoothGatt != gatt) return

            super.onMtuChanged(gatt, mtu, status)
            logD("MTU changed: $mtu")
            gatt?.discoverServices()  // 服务发现

            if (status == BluetoothGatt.GATT_SUCCESS) {
                logD("MTU changed success....")
                defaultMtu = mtu
                hasMTUConfigured.set(true)
            } else {
                logE("MTU change failed, status=$status")
                defaultMtu = if (defaultMtu >= 512) {
                    247
                } else if (defaultMtu >= 247) {
                    197
                } else if (defaultMtu >= 197) {
                    93
                } else if (defaultMtu == mtu) {
                    onMTUChangedFailedListener?.onFailed(status)
                    return
                } else {
                    mtu
                }

                logD("try to change mtu to $defaultMtu")
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    gatt?.requestMtu(defaultMtu)
                }, 1000)
            }
        }

        // lastKnownRssi changes only on a successful read.
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            super.onReadRemoteRssi(gatt, rssi, status)

            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 处理成功逻辑
                lastKnownRssi = rssi
                logD("Current RSSI: $rssi dBm")
            }
        }

        // Only logs the value and status; read results are not forwarded to any listener.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            if (bluetoothGatt != gatt) return

            super.onCharacteristicRead(gatt, characteristic, status)
            logD("onCharacteristicRead value: ${characteristic?.value?.joinToString(" ")}")
            logD("onCharacteristicRead status: ${status == BluetoothGatt.GATT_SUCCESS}")
        }

        // Forwarded whatever the status, so the listener learns how each write from sendData
        // completed.
        @SuppressLint("MissingPermission")
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            if (bluetoothGatt != gatt) return

            super.onCharacteristicWrite(gatt, characteristic, status)

            if (!RecordFileManager.isSycning() && !OTAManager.isUpdating()) {
                logD("onCharacteristicWrite status: ${status == BluetoothGatt.GATT_SUCCESS}")
            }

            onCharacteristicWriteListener?.onCharacteristicWrite(gatt, characteristic, status)
        }

        // Passes the characteristic's current value to the data listener; this is the path that
        // notifications enabled by enableNotification take.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            if (bluetoothGatt != gatt) return

            super.onCharacteristicChanged(gatt, characteristic)
            onDataReceivedListener?.onDataReceived(characteristic.value)
        }
    }

    companion object {
        /**
         * The BLE default ATT MTU, used when an MTU request goes unanswered.
         */
        private const val DEFAULT_ATT_MTU = 23

        @Volatile
        private var INSTANCE: BleManager? = null

        /**
         * Double-checked locking over the volatile INSTANCE. Only the first caller's application
         * context is kept; later context arguments are ignored.
         */
        fun getInstance(context: Context): BleManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BleManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * An address rejected by getRemoteDevice throws, which is caught and reported through onError.
     * The 3 s error timer is cancelled only by STATE_CONNECTED or disconnect. It still fires if
     * connect(device) returns early because Bluetooth is off or permission is missing.
     */
    fun connect(device: String, onError: () -> Unit) {
        try {
            logD("connect address device: $device")
            val bluetoothDevice = bluetoothAdapter?.getRemoteDevice(device)
            if (bluetoothDevice != null) {
                connectTimeoutHandler.postDelayed({
                    onError()
                }, 3000L)

                connect(bluetoothDevice)
            } else {
                onError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            onError()
        }
    }
}
