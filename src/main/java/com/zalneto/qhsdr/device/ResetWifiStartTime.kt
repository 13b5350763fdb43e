/*
 * Stamps the shared Wi-Fi start time with the current milliseconds.
 */
package com.zalneto.qhsdr.device

internal object ResetWifiStartTime : () -> Unit {
    override fun invoke() {
        RecordFileManager.lastWifiStartTime = System.currentTimeMillis()
    }
}
