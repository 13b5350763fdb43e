/*
 * Carries a battery reading as two integer fields, both defaulting to zero.
 */
package com.zalneto.qhsdr.model.response

data class BatteryResponse(
    var charging: Int = 0,
    var level: Int = 0,
)
