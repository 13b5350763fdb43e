/*
 * Describes one element of TrackingDataResponse.item: a version, a recordDate and seven more Int
 * fields, all defaulting to zero.
 */
package com.zalneto.qhsdr.model.response

data class TrackingDataInfoResponse(
    var version: Int = 0,
    var recordDate: Int = 0,
    var powerOn: Int = 0,
    var manualPowerOff: Int = 0,
    var lowPower: Int = 0,
    var keyWakeup: Int = 0,
    var offlineRec: Int = 0,
    var udisk: Int = 0,
    var wifiConn: Int = 0
)
