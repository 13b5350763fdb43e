/*
 * Records the current wall-clock time in milliseconds as the last Wi-Fi start time.
 */
package com.zalneto.qhsdr.device

internal object WifiStartTimeRecorder : () -> Unit {

    override fun invoke() {
        RecordFileManager.lastWifiStartTime = System.currentTimeMillis()
    }
}
