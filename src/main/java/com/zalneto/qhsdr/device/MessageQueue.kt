/*
 * Holds pending commands with their result callbacks first in, first out. All three methods lock
 * the instance, and pop() returns null when nothing waits.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.cmd.base.OptCmd

class MessageQueue {

    private val cmdQueue = mutableListOf<CmdRequest>()

    @Synchronized
    fun add(cmd: OptCmd, result: OnCmdResult?) {
        cmdQueue.add(CmdRequest(cmd, result))
    }

    @Synchronized
    fun clear() {
        cmdQueue.clear()
    }

    @Synchronized
    fun pop(): CmdRequest? {
        return if (cmdQueue.isEmpty()) {
            null
        } else {
            cmdQueue.removeAt(0)
        }
    }

}
