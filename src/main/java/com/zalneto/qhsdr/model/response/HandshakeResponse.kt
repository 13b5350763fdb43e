/*
 * Six integer handshake fields, including status and timezone, each defaulting to zero.
 */
package com.zalneto.qhsdr.model.response

data class HandshakeResponse(
    var status: Int = 0,
    var protVersion: Int = 0,
    var timezone: Int = 0,
    var micMode: Int = 0,
    var micGain: Int = 0,
    var adcGain: Int = 0
)
