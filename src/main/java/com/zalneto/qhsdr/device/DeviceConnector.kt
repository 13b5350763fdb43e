/*
 * Runs one app-wide Bluetooth LE session to a single device. start() stores the device id, listens
 * for adapter on/off broadcasts and connection-state changes, and hands the work to a lazily built
 * BleConnector. A five-minute timer on handler ends the attempt if CONNECTED never arrives. A scan
 * timeout or an unbound device losing its link also ends it through stop(). On CONNECTED the timer
 * is cancelled and battery, time, heartbeat and record-file sync start; on a drop back to NONE a
 * bound device is reconnected. The running flag gates both start() and stop(), which are
 * synchronized on the object.
 */
package com.zalneto.qhsdr.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresPermission
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.qihoo.smartvox.device.BleAgentPoster
import com.qihoo.smartvox.device.DeviceConnectState
import com.qihoo.smartvox.device.DeviceStateMonitor
import com.qihoo.smartvox.device.connector.ble.BleConnector
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.util.HeartbeatTimer
import com.zalneto.qhsdr.device.util.logD

object DeviceConnector : BroadcastReceiver(), Observer<DeviceConnectState> {

    /**
     * Logs the message followed by the current thread's stack, one "at Class.method(File:line)"
     * line per frame. It skips the two innermost frames and keeps at most the next 14, which shows
     * who asked for start() or stop().
     */
    private fun logCallStack(message: String) {
        val stack = buildString {
            appendLine(message)
            Thread.currentThread().stackTrace
                .drop(2)
                .take(14)
                .forEach { element ->
                    append("    at ")
                        .append(element.className).append('.').append(element.methodName)
                        .append('(').append(element.fileName).append(':')
                        .append(element.lineNumber).append(')').appendLine()
                }
        }
        logD(stack)
    }

    private val stateMonitor = DeviceStateMonitor()
    internal val blueAgent = BlueAgent()
    /**
     * Built on first use, so no connector exists until a member such as start(), getMTU(),
     * connector() or poster() touches it.
     */
    private val bleConnector by lazy { BleConnector(stateMonitor, blueAgent, this) }
    /**
     * Assigned only in start(); startConnector() reads it, so any path into startConnector(),
     * including the STATE_ON broadcast, relies on start() having run first.
     */
    private lateinit var deviceId: String
    /**
     * handler carries the five-minute connect timeout and the posted stop teardown, while
     * stopHandler carries only the three-second stop for an unbound device, so each can be cleared
     * without touching the other.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val stopHandler = Handler(Looper.getMainLooper())
    /**
     * Becomes true on the first CONNECTED and false in stop(). NONE only triggers a reconnect or a
     * delayed stop once this is true, so failures before the first connection are left to the
     * timeouts.
     */
    private var hasConnected = false

    fun agent(): BlueAgent {
        return blueAgent
    }

    fun connector(): BleConnector = bleConnector

    private var connectedCallback: (() -> Unit)? = null

    // 是否在运行
    @Volatile
    private var running = false

    /**
     * Given to BleConnector on every start; a scan that finds no device ends the whole session,
     * not just the scan.
     */
    private val scanTimeout: OnScanTimeoutListener = object : OnScanTimeoutListener {
        override fun onTimeout() {
            //扫描超时，停止重连。
            logD("scan timeout,no device found....")
            stop()
        }

    }

    internal val bleSystemBusyStateLiveData = MutableLiveData<Boolean>()

    fun getBleSystemBusyStateLiveData(): MutableLiveData<Boolean> = bleSystemBusyStateLiveData

    fun getMTU(): Int = bleConnector.getMtu()

    fun getStateMonitor() = stateMonitor

    fun isConnected(): Boolean {
        return stateMonitor.currentState == DeviceConnectState.CONNECTED
    }

    fun isRunning() = running


    /**
     * Only adapter state changes are acted on. STATE_OFF stops the BLE link and clears everything
     * queued on handler, including the connect timeout, but leaves running true and the receiver
     * registered. A later STATE_ON therefore reconnects to the same deviceId with a fresh timeout.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        PushAutoTrackHelper.onBroadcastReceiver(this, context, intent)
        if (BluetoothAdapter.ACTION_STATE_CHANGED == intent?.action) {
            when (intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                BluetoothAdapter.STATE_OFF -> {
                    logD("Bluetooth", "蓝牙已关闭")
                    bleConnector.stop()
                    handler.removeCallbacksAndMessages(null)
                }

                BluetoothAdapter.STATE_TURNING_OFF -> {
                    logD("Bluetooth", "蓝牙正在关闭")
                }

                BluetoothAdapter.STATE_ON -> {
                    logD("Bluetooth", "蓝牙已开启")
                    startConnector()
                }

                BluetoothAdapter.STATE_TURNING_ON -> {
                    logD("Bluetooth", "蓝牙正在开启")
                }
            }

        }
    }

    fun poster(): BleAgentPoster {
        return bleConnector.agentPoster
    }

    fun setConnectedCallback(callback: (() -> Unit)?) {
        connectedCallback = callback
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_CONNECT)
    fun setHighMode() {
        bleConnector.switchToHighMode()
    }

    /**
     * Changes the flag only: no receiver or observer is registered or removed, yet start() and
     * stop() both decide what to do from this value.
     */
    fun setRunning(running: Boolean) {
        this.running = running
    }


    /**
     * 开始
     *
     * @param device
     */
    @Synchronized
    fun start(device: String, forceUnbind: Boolean = false) {
        // A second start() during a session is ignored, even for a different device.
        if (running) {
            return
        }

        // No connection is attempted while a Wi-Fi sync is SYNCING or CONNECTING; the call returns
        // with running still false.
        val wifiSyncState = RecordFileManager.wifiSyncState.value
        if (wifiSyncState == WifiSyncState.SYNCING || wifiSyncState == WifiSyncState.CONNECTING) {
            return
        }
        logD("device connector start.... forceUnbind $forceUnbind")
        logCallStack("device connector start caller")

        // 监听蓝牙状态的改变
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        SmartVox.appContext.registerReceiver(this, filter)
        running = true
        deviceId = device
        // observeForever has no lifecycle owner, so this observer stays attached until stop()
        // removes it.
        stateMonitor.state.observeForever(this)
        startConnector(forceUnbind)
    }

    /**
     * 启动连接
     */
    private fun startConnector(forceUnbind: Boolean = false) {
        // 启动连接
        bleConnector.start(deviceId, scanTimeout, forceUnbind)
        // Clearing both handlers drops any earlier timeout or pending unbound stop, so every call,
        // reconnects included, gets a full 5 * 60 * 1000 = 300000 ms window.
        handler.removeCallbacksAndMessages(null)
        stopHandler.removeCallbacksAndMessages(null)
        // 5分钟后，仍不能连接成功，执行取消连接
        handler.postDelayed({
            logD("connect timeout... stop")
            stop()
        }, 5 * 60 * 1000L)
    }

    fun state(): DeviceConnectState {
        return stateMonitor.currentState
    }

    fun stateLiveData() = stateMonitor.state

    @Synchronized
    fun stop() {
        // The teardown is posted to the main looper, so running stays true until that block runs,
        // and a start() in between returns early.
        if (!running) {
            return
        }
        logCallStack("device connector stop requested")
        handler.post {
            logD("device connector stop....")
            SmartVox.appContext.unregisterReceiver(this)
            // The observer is removed before NONE is posted below, so that NONE never reaches
            // onChanged as a lost link. The recording reset and sync hand-off are therefore
            // repeated here.
            stateMonitor.state.removeObserver(this)
            running = false
            hasConnected = false
            bleConnector.stop()
            stateMonitor.postState(DeviceConnectState.NONE)
            if (RecordManager.getRecordState().state != RecordState.DEFAULT) {
                RecordManager.getRecordStateLiveData().postValue(RecordStatus(RecordState.DEFAULT))
            }
            if (RecordFileManager.hasSyncingTask()) {
                RecordFileManager.handleBleDisconnected()
            }
            handler.removeCallbacksAndMessages(null)
            stopHandler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Every state change first cancels a pending three-second stop, so any further change within
     * that window keeps the session.
     */
    override fun onChanged(t: DeviceConnectState) {
        stopHandler.removeCallbacksAndMessages(null)
        // NONE after a connection means the link was lost. A bound device reconnects if still
        // running; an unbound one is stopped after 3000 ms.
        if (t == DeviceConnectState.NONE && hasConnected) {
            if (DeviceBindManager.hasBind()) {
                // 已经绑定了设备时，自动重连
                if (running) {
                    startConnector()
                }
            } else {
                // 没有绑定设备时，3秒后停止连接
                stopHandler.postDelayed({
                    stop()
                }, 3000)
            }
        } else if (t == DeviceConnectState.CONNECTED) {
            connectedCallback?.invoke()
            hasConnected = true
            // This cancels the five-minute connect timeout; from here the session lasts until
            // stop() or a lost link.
            handler.removeCallbacksAndMessages(null)
            DeviceSettingsManager.listenBattery()
            DeviceSettingsManager.syncTime()
            HeartbeatTimer.startTimer(true)
            RecordFileManager.onDeviceReconnected()
        }
        // Any state other than CONNECTED, intermediate ones included, resets a non-default
        // recording state to DEFAULT and sends active file syncing down the disconnect path.
        if (t != DeviceConnectState.CONNECTED) {
            if (RecordManager.getRecordState().state != RecordState.DEFAULT) {
                RecordManager.getRecordStateLiveData().postValue(RecordStatus(RecordState.DEFAULT))
            }
            if (RecordFileManager.hasSyncingTask()) {
                RecordFileManager.handleBleDisconnected()
            }

        }
    }

}
