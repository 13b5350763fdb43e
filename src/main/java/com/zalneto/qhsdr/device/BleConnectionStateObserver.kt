package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.DeviceConnectState

/**
 * Commands can only reach the device over a connected BLE link; without one the message channel
 * is locked.
 */
internal object BleConnectionStateObserver {
    fun isMessageLocked(): Boolean = DeviceConnector.state() != DeviceConnectState.CONNECTED
}
