/*
 * Pairs a FileInfo with mutable sync state; error defaults to null, and the rate-tracking fields
 * start at zero.
 */
package com.zalneto.utils.model

import com.zalneto.qhsdr.model.response.FileInfo

data class SyncFileInfo(
    val fileInfo: FileInfo,
    var isSyncing: Boolean,
    var progress: Int,
    var cacheLength :Long,
    var isSynced: Boolean,
    var error: String? = null,
    var rate: Int = 0, // 本次检查传输速率
    var lastOffset: Long = 0L, // 上次记录的已下载字节数
    var lastTime: Long = 0L // 上次速率计算时间
)
