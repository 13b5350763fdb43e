/*
 * One queued BLE request: the post block, result callbacks, response settings and lock hook.
 * timeoutRetry is raised by the Poster on a first timeout so the request is resent once.
 */
package com.qihoo.smartvox.device

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.core.BlueAgent

data class PostRequest(
    val post: (blueAgent: BlueAgent) -> Unit,
    val postSuccess: () -> Unit,
    val postError: ((e: Exception) -> Unit),
    val waitRespone: Boolean,
    val cmd: CommandType,
    val locker: ((lock: CmdPosterLocker) -> Unit)? = null,
    val responeCmds: List<CommandType>? = null,
    val waitTime: Long? = null,
    var timeoutRetry: Int = 0
)
