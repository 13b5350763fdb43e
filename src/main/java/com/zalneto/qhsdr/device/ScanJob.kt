/*
 * Handle whose stop() ends a scan started elsewhere.
 */
package com.zalneto.qhsdr.device

interface ScanJob {
    fun stop()
}
