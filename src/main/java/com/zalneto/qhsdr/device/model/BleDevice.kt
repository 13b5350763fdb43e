/*
 * Immutable pairing of a device's name and sn string.
 */
package com.zalneto.qhsdr.device.model

data class BleDevice(
    val name: String,
    val sn: String,
)
