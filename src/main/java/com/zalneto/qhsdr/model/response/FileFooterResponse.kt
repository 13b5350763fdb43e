package com.zalneto.qhsdr.model.response

/**
 * Session ID and status code (0 complete); all fields default to zero, so a no-argument instance is valid.
 */
data class FileFooterResponse(
    var sessionId: Int = 0,   // session ID
    var code: Int = 0
) {
    fun getErrorMsg(): String = when (code) {
        1 -> "文件系统错误"
        2 -> "文件不存在"
        3 -> "文件中断"
        else -> ""
    }
}
