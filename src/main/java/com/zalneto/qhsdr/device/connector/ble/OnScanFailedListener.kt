/*
 * Callback reporting that a scan failed, passing its integer error code.
 */
package com.zalneto.qhsdr.device.connector.ble

interface OnScanFailedListener {
    fun onScanFailed(errorCode: Int)
}
