/*
 * Keeps a per-session list of BLE devices reported by the record-manager scan, lets a UI narrow it
 * by search text, and binds a chosen device by serial number. startScanning registers this object
 * as the found-device listener. Each report is merged by serial number, the full list is
 * published, and then the list is filtered again with the last query. bindDevice tracks a text
 * status for each serial, moving from Binding... to a success or failure label, and pushes each
 * change to the callback.
 */
package com.hc.intelli_easy.webview.handler

import android.bluetooth.le.ScanResult
import com.zalneto.qhsdr.device.connector.ble.OnDeviceFoundListener
import com.zalneto.qhsdr.device.model.BleDevice
import com.zalneto.qhsdr.device.model.ScanRsp
import com.zalneto.utils.RecordManagerUtils

/**
 * 设备扫描管理类
 * Device Scanner - 负责 BLE 设备扫描、搜索过滤、绑定
 */
class DeviceScanner : OnDeviceFoundListener {
    interface DeviceScannerCallback {
        fun onScanStarted()
        fun onScanStopped()
        fun onDeviceFound(devices: List<BleDevice>)
        fun onDeviceFiltered(devices: List<BleDevice>)
        fun onBindSuccess(deviceSn: String, recordObjId: String, uniqueNumber: String, deviceType: String)
        fun onBindError(deviceSn: String, errorCode: Int, message: String)
        fun onDeviceStatusChanged(deviceSn: String, status: String)
    }
    
    /**
     * allDevices and allScanResults are parallel lists: the same index holds a device and its
     * ScanResult, and filterDevices relies on that alignment.
     */
    private val allDevices = mutableListOf<BleDevice>()
    private val filteredDevices = mutableListOf<BleDevice>()
    private val allScanResults = mutableListOf<ScanResult>()
    private val filteredScanResults = mutableListOf<ScanResult>()
    /**
     * Status text keyed by serial; entries are only ever overwritten, never removed, so they
     * outlast a stop and restart of scanning.
     */
    private val deviceStates = mutableMapOf<String, String>()
    private var currentQuery = ""
    
    internal var callback: DeviceScannerCallback? = null
    
    fun setCallback(callback: DeviceScannerCallback) {
        this.callback = callback
    }
    
    fun startScanning() {
        RecordManagerUtils.startBleScan(this)
        callback?.onScanStarted()
    }
    
    fun stopScanning() {
        RecordManagerUtils.stopBleScan()
        callback?.onScanStopped()
    }
    
    override fun onDeviceFound(device: ScanResult, bleDevice: BleDevice, rsp: ScanRsp) {
        // A repeated report for a known serial replaces both list entries in place, which keeps
        // the indexes aligned and the list free of duplicates.
        val existing = allDevices.indexOfFirst { it.sn == bleDevice.sn }
        if (existing >= 0) {
            allDevices[existing] = bleDevice
            allScanResults[existing] = device
        } else {
            allDevices.add(bleDevice)
            allScanResults.add(device)
        }
        deviceStates[bleDevice.sn] = "Discovered"
        // The callback receives the live internal list rather than a copy, so it must not add or
        // remove items.
        callback?.onDeviceFound(allDevices)
        filterDevices(currentQuery)
    }
    
    /**
     * 按名称或 SN 末4位过滤设备
     */
    fun filterDevices(query: String) {
        currentQuery = query
        // 筛选出符合条件的索引
        val indices = allDevices.indices.filter { idx ->
            val device = allDevices[idx]
            // The match is case-insensitive on the name or the last four serial characters; e.g.
            // serial SN0045A3F keeps 5A3F, so the query a3 matches.
            device.name.contains(query, ignoreCase = true) ||
                    device.sn.takeLast(4).contains(query, ignoreCase = true)
        }
        
        // Both filtered lists are rebuilt from scratch on every call, so no stale entries remain
        // from an earlier query.
        filteredDevices.clear()
        filteredScanResults.clear()
        
        // 同步添加到过滤列表
        for (idx in indices) {
            filteredDevices.add(allDevices[idx])
            filteredScanResults.add(allScanResults[idx])
        }
        
        callback?.onDeviceFiltered(filteredDevices)
    }
    
    /**
     * 绑定设备
     */
    fun bindDevice(
        deviceSn: String,
        token: String,
        force: Boolean,
        onSuccess: (() -> Unit)? = null,
        onError: ((Int) -> Unit)? = null,
    ) {
        // The status is set before the bind request starts, so Binding... is visible while the
        // result is pending.
        deviceStates[deviceSn] = "Binding..."
        callback?.onDeviceStatusChanged(deviceSn, "Binding...")
        
        RecordManagerUtils.bind(deviceSn, token,
            { recordObjId: String, uniqueNumber: String, deviceType: String ->
                deviceStates[deviceSn] = "Bound successfully"
                callback?.onDeviceStatusChanged(deviceSn, "Bound successfully")
                callback?.onBindSuccess(deviceSn, recordObjId, uniqueNumber, deviceType)
                onSuccess?.invoke()
            },
            { code: Int, message: String ->
                deviceStates[deviceSn] = "Binding failed"
                callback?.onDeviceStatusChanged(deviceSn, "Binding failed")
                callback?.onBindError(deviceSn, code, message)
                onError?.invoke(code)
            },
            force
        )
    }
    
    /**
     * 获取设备当前状态
     */
    fun getDeviceStatus(deviceSn: String): String {
        // A serial that was never discovered or bound reports Unknown.
        return deviceStates[deviceSn] ?: "Unknown"
    }
    
    /**
     * Both getters return the internal lists themselves; adding or removing items from outside
     * breaks their alignment with the stored scan results.
     */
    fun getAllDevices(): MutableList<BleDevice> {
        return allDevices
    }
    
    fun getFilteredDevices(): MutableList<BleDevice> {
        return filteredDevices
    }
}
