/*
 * Holds sessionId, status, isSave and fileSize integers, all zero by default.
 */
package com.zalneto.qhsdr.model.response

data class RecordingEndResponse(
    var sessionId: Int = 0x00,
    var status: Int = 0x00,
    var isSave: Int = 0x00,
    var fileSize: Int = 0x00,
)
