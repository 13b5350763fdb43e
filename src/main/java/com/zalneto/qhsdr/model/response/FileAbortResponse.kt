/*
 * Pairs an integer session id with a status for a file abort reply.
 */
package com.zalneto.qhsdr.model.response

data class FileAbortResponse(
    var sessionId: Int = 0,
    var status: Int = 0
)
