/*
 * Holds what one download needs: the source audio descriptor, the output file, session id and
 * size, optional callbacks for progress, completion, status and errors, and a mutable start/end
 * range.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.SyncStatusFile
import com.zalneto.qhsdr.model.response.FileFooterResponse
import com.zalneto.qhsdr.model.response.FileStatusResponse

import java.io.File

/**
 * start, end and scene default to 0 and every callback defaults to null, so callers pass only what
 * they use.
 */
data class DownloadTask(
    val avoFile: SyncStatusFile,          //音频的信息
    val oggFile: File,                    //待输出的文件
    val sessionId: Int,                   //启动同步的会话ID
    val fileSize: Long,
    val progressCallback: ((progress: Long, max: Long) -> Unit)? = null,
    val completeCallback: ((footer: FileFooterResponse) -> Unit)? = null,
    val statusCallback: ((status: FileStatusResponse) -> Unit)? = null,
    var start: Long = 0,
    var end: Long = 0,
    val onError:((reqCode: Int,msg: String) -> Unit)? = null,
    val scene: Int = 0
)
