package com.zalneto.qhsdr.model.response

/**
 * Result code and full file path from a sync; status defaults to zero.
 */
data class FileSyncResultResponse(
    var status: Int = 0, //  result code
    var filePath: String = "", //  파일의 전체경로
)
