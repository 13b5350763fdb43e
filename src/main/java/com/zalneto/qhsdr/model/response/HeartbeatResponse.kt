/*
 * Mutable holder for status, level and charging integers, all zero by default.
 */
package com.zalneto.qhsdr.model.response

data class HeartbeatResponse(
    var status: Int = 0,
    var level: Int = 0,
    var charging: Int = 0,
)
