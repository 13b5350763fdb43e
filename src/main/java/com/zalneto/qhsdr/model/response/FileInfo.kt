/*
 * Session ID, Long file size and attribute, all zero by default.
 */
package com.zalneto.qhsdr.model.response

data class FileInfo(
    var sessionId: Int = 0,
    var fileSize: Long = 0L,
    var attr: Int = 0
)
