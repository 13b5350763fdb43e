/*
 * A main-thread Handler that polls the connected device's storage info every minute while the
 * observed lifecycle is resumed. ON_RESUME starts the chain and ON_PAUSE stops it. Each heartbeat
 * message schedules the next one before doing its work, so isRunning and the single pending
 * message are the state the methods share.
 */
package com.zalneto.qhsdr.device.util

import android.os.Handler
import android.os.Looper
import android.os.Message

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.qihoo.smartvox.device.DeviceConnectState
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.DeviceSettingsManager

import java.util.concurrent.atomic.AtomicBoolean

object HeartbeatTimer : Handler(Looper.getMainLooper()), LifecycleEventObserver {

    private const val MSG_HEARTBEAT = 1001
    private const val HEARTBEAT_INTERVAL = 60 * 1000L

    /**
     * Checked in handleMessage so that a heartbeat still delivered after a pause neither runs nor
     * reschedules.
     */
    val isRunning = AtomicBoolean(false)

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        if (msg.what != MSG_HEARTBEAT || !isRunning.get()) {
            return
        }
        logD("HeartbeatTimer handleMessage...")
        // Rescheduling first keeps the one-minute cadence even while the device is disconnected.
        sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL)
        if (DeviceConnector.state() == DeviceConnectState.CONNECTED) {
            logD("HeartbeatTimer readBattery...")
            DeviceSettingsManager.readStorageInfo() // 读取内部存储
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                logD("HeartbeatTimer onResume...")
                startTimer()
            }
            Lifecycle.Event.ON_PAUSE -> {
                logD("HeartbeatTimer onPause...")
                isRunning.set(false)
                removeMessages(MSG_HEARTBEAT)
            }
            else -> {
            }
        }
    }

    fun startTimer(delay: Boolean = false) {
        isRunning.set(true)
        // Clearing queued heartbeats first keeps only one chain alive when startTimer is called
        // repeatedly.
        removeMessages(MSG_HEARTBEAT)
        if (delay) {
            // With delay set, the first heartbeat fires a full minute later instead of at once.
            sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL)
        } else {
            sendEmptyMessage(MSG_HEARTBEAT)
        }
    }
}
