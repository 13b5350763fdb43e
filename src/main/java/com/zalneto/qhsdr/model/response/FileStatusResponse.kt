package com.zalneto.qhsdr.model.response

/**
 * Status reported for one session ID; all fields default to zero.
 */
data class FileStatusResponse(
    var sessionId: Int = 0,    // 요청한 session ID
    var status: Int  = 0,      // 파일 상태
    var size: Int = 0,
    var data: ByteArray? = null,
)
