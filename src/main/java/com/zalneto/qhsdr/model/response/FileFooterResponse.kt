package com.zalneto.qhsdr.model.response

/**
 * Session ID and CRC value; all fields default to zero, so a no-argument instance is valid.
 */
data class FileFooterResponse(
    var sessionId: Int = 0,   // session ID
    var crc: Int = 0          // CRC value
)
