/*
 * Callback reporting a failed MTU change with an integer failure code.
 */
package com.zalneto.qhsdr.device.connector.ble

interface OnMTUChangedFailedListener {
    fun onFailed(code: Int)
}
