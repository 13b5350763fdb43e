/*
 * Tracks download progress as a float plus two Long lengths, and is kept from shrinking by @Keep.
 */
package com.zalneto.qhsdr.model.response

import androidx.annotation.Keep

@Keep
data class FileDownloadProgressVo(
    /**
     * 下载进度
     */
    var process: Float = 0f,
    var dataLen: Long = 0,
    var saveDataLen: Long = 0,
)
