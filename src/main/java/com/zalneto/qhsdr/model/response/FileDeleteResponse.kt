/*
 * Pairs an integer session id with a crc value for a file delete reply.
 */
package com.zalneto.qhsdr.model.response

data class FileDeleteResponse(
    var sessionId: Int = 0,
    var crc: Int = 0
)
