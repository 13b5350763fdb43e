/*
 * Mutable battery state: level and charging flag, defaulting to 0 and false.
 */
package com.zalneto.qhsdr.device.model

data class Battery(
    var level: Int = 0,
    var isCharging: Boolean = false
)
