/*
 * Describes a download request: integer session and scene, a Long file size and a base path, kept
 * from shrinking by @Keep.
 */
package com.zalneto.qhsdr.model.response

import androidx.annotation.Keep

@Keep
data class FileDownloadRequestVo(
    /**
     * 会话id
     */
    var sessionId: Int = 0,
    var scene: Int = 0,
    var fileSize: Long = 0,
    var fileBasePath: String = "",
)
