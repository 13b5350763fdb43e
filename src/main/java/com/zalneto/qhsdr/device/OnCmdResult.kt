package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.device.cmd.reply.CmdReply

/**
 * Receives a device command's outcome, either a reply or an exception.
 */
interface OnCmdResult {
    /**
     * 命令执行成功回调，对应于`reply`
     * @param reply CmdReply
     */
    fun onResult(reply: CmdReply<*>)

    /**
     * 命令执行错误回调
     * @param exception Exception
     */
    fun onError(exception: Exception)
}
