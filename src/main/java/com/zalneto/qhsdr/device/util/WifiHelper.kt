/*
 * Stores the BSSID of the Wi-Fi access point for each device in shared preferences, and builds the
 * Wi-Fi SSID a device is expected to advertise. Every stored value uses the key macKeyPrefix plus
 * the current device's deviceName, so nothing is read or written while DeviceSettingsManager holds
 * no deviceId or deviceName.
 */
package com.zalneto.qhsdr.device.util

import com.zalneto.qhsdr.device.DeviceSettingsManager
import com.zalneto.qhsdr.device.SmartVox
import com.zalneto.qhsdr.device.model.DeviceInfo

object WifiHelper {

    val macKeyPrefix = "wifi_mac"
    /**
     * Product keys compared with deviceId.productKey in getWifiSSID to choose the SSID prefix
     * under protocol V2.
     */
    val pkInternal = "c198b09eb259"
    val pkOversea = "b69bc59a4655"

    fun saveConnectAPMac() {
        logD("start saveConnectAPMac...")
        WiFiInfoUtils.getCurrentWiFiInfo(SmartVox.appContext) { wifiInfo ->
            logD("saveConnectAPMac: ${wifiInfo.bssid}")
            // Nothing is stored when isValid() is false, so any earlier stored value stays in
            // place.
            if (!wifiInfo.isValid()) return@getCurrentWiFiInfo
            DeviceSettingsManager.deviceInfo.deviceId?.deviceName?.let {
                SPUtil.putString(macKeyPrefix + it, wifiInfo.bssid)
            }
        }
    }

    fun saveConnectAPMac2() {
        logD("start saveConnectAPMac2...")
        // Uses the same key as saveConnectAPMac, but the MAC comes from
        // DeviceSettingsManager.readMac instead of the phone's current Wi-Fi connection.
        DeviceSettingsManager.readMac({
            logD("saveConnectAPMac: $it")
            DeviceSettingsManager.deviceInfo.deviceId?.deviceName?.let { deviceName ->
                SPUtil.putString(macKeyPrefix + deviceName, it)
            }
        })
    }

    fun getConnectAPMac(): String {
        return DeviceSettingsManager.deviceInfo.deviceId?.deviceName?.let {
            SPUtil.getString(macKeyPrefix + it, "")
        } ?:""
    }

    fun clearConnectAPMac() {
        DeviceSettingsManager.deviceInfo.deviceId?.deviceName?.let {
            // Writes an empty string instead of removing the key, and getConnectAPMac reads that
            // back the same as an absent value.
            SPUtil.putString(macKeyPrefix + it, "")
        }
    }

    fun getWifiSSID(deviceInfo: DeviceInfo): String {
        var SSID_SPUFFIX = deviceInfo.name.toString()
        val deviceId = deviceInfo.deviceId ?: return SSID_SPUFFIX
        // Every suffix takes the last four characters of deviceName, so deviceName must be at
        // least four long; for example, name "Note" with deviceName "A1B2C3D4" and isProtocolV2
        // false gives "Note-C3D4". Under V2 with an unrecognised productKey, the plain name is
        // kept.
        if (!DeviceSettingsManager.isProtocolV2) {
            SSID_SPUFFIX =
                deviceInfo.name + "-" + deviceId.deviceName.substring(deviceId.deviceName.length - 4)
        } else if (pkInternal == deviceId.productKey) {//国内
            SSID_SPUFFIX =
                "Haieasy AI Note " + deviceId.deviceName.substring(deviceId.deviceName.length - 4)
        } else if (pkOversea == deviceId.productKey) {//国外
            SSID_SPUFFIX =
                "BOTSLAB-AINOTE-" + deviceId.deviceName.substring(deviceId.deviceName.length - 4)
        }
        return SSID_SPUFFIX
    }
}
