/*
 * Holds a scanned network's identifiers and RSSI, mapping RSSI to a label through descending
 * thresholds.
 */
package com.zalneto.qhsdr.device.util

data class WiFiData(
    val ssid: String = "",
    val bssid: String = "",
    val rssi: Int = 0
) {
    fun getSignalQuality(): String {
        return when {
            rssi >= -50 -> "极好"
            rssi >= -60 -> "很好"
            rssi >= -70 -> "良好"
            rssi >= -80 -> "一般"
            else -> "较差"
        }
    }

    fun isValid(): Boolean {
        // Needs both identifiers non-blank and rejects one fixed BSSID value.
        return ssid.isNotBlank() && bssid.isNotBlank() && bssid != "02:00:00:00:00:00"
    }
}
