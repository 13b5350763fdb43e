/*
 * Scan callback that reports a found BleDevice with its ScanResult, and also a scan timeout.
 */
package com.zalneto.qhsdr.device

import android.bluetooth.le.ScanResult
import com.zalneto.qhsdr.device.model.BleDevice

interface OnDeviceScanListener : OnScanTimeoutListener {
    /**
     * 发现了有效设备
     */
    fun onDeviceFound(result: ScanResult, device: BleDevice)
}
