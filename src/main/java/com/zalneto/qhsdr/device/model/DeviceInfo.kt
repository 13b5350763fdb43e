/*
 * Holds a mutable snapshot of a device's properties, with each field nullable or defaulted so it
 * can be filled in piece by piece.
 */
package com.zalneto.qhsdr.device.model

/**
 * Integer settings default to 0 except recScene, which starts at 1; equals, hashCode and copy
 * cover every constructor field.
 */
data class DeviceInfo(
    var name: String? = null,
    var storageInfo: StorageInfo? = null,
    var battery: Battery? = null,
    var deviceId: DeviceId? = null,
    /* 设备版本信息 */
    var version: Version? = null,
    /* 广播包信息 */
    var scanRsp: ScanRsp? = null,
    /* WIFI密码 */
    var wifiPassword: String? = null,
    /* 设备蓝牙mac */
    var mac: String? = null,
    /* 协议版本 */
    var protVersion: Int = 0,
    /* 设备时区 */
    var timezone: Int = 0,
    /* 音频输入模式for录音笔 */
    var micMode: Int = 0,
    /* MIC增益模式 */
    var micGain: Int = 0,
    /* 自动增益配置 */
    var adcGain: Int = 0,
    /* 保密录音 */
    var recSecret:Int = 0,
    /* 录音场景 */
    var recScene:Int = 1,
    /* BLE总线 */
    var recMode:Int = 0
) {}
