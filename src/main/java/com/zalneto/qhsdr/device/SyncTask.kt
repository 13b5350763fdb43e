/*
 * Holds one file's sync progress: a current length, a completion flag that has no default, and
 * error details.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.FileInfo

data class SyncTask(
        val fileInfo: FileInfo,
        var curLength: Long = 0,
        var isComplete: Boolean,
        var isError: Boolean = false,
        var errorCode: Int = 0,
        var errorMsg: String = ""
)
