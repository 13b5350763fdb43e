/*
 * Mutable storage figures and a full flag, all defaulting to zero or false.
 */
package com.zalneto.qhsdr.device.model

data class StorageInfo(
    var total: Int = 0,
    var free: Int = 0,
    var bytesPerSecond: Int = 0,
    var isFull: Boolean = false
)
