/*
 * Connection contract started with a target and a scan-timeout listener; send returns a Boolean
 * result and retries by default.
 */
package com.zalneto.qhsdr.device.connector

import com.zalneto.qhsdr.device.OnScanTimeoutListener

interface IConnector {
    fun start(target: String, onScanTimeoutListener: OnScanTimeoutListener, enableLog: Boolean)
    fun handShake()
    fun send(data: ByteArray, retryIfFailed: Boolean = true): Boolean
    fun release()
    fun stop()
}
