/*
 * Callback invoked when a device scan times out.
 */
package com.zalneto.qhsdr.device

interface OnScanTimeoutListener {
    /**
     * 扫描超时回调
     */
    fun onTimeout()
}
