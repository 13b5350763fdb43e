/*
 * Carries timeStamp, timeZone and hasStat as plain Ints, each zero by default.
 */
package com.zalneto.qhsdr.model.response

data class TimeResponse(
    var timeStamp: Int = 0,
    var timeZone: Int = 0,
    var hasStat: Int = 0
)
