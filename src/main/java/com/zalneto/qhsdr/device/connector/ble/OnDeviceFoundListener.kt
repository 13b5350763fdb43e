/*
 * Scan callback giving the platform scan result together with its BleDevice and ScanRsp models.
 */
package com.zalneto.qhsdr.device.connector.ble

import android.bluetooth.le.ScanResult
import com.zalneto.qhsdr.device.model.BleDevice
import com.zalneto.qhsdr.device.model.ScanRsp

interface OnDeviceFoundListener {
    fun onDeviceFound(result: ScanResult, device: BleDevice, scanRsp: ScanRsp)
}
