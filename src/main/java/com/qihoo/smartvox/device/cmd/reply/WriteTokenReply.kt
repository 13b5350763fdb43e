/*
 * Parses a token-write reply: a 56-byte serial, a one-byte firmware flag, a two-byte version and a
 * one-byte bound flag, 60 bytes in all.
 */
package com.qihoo.smartvox.device.cmd.reply

import com.qihoo.smartvox.device.cmd.base.CmdCode
import com.zalneto.qhsdr.device.cmd.reply.CmdReply
import com.zalneto.qhsdr.device.util.BytesStack
import com.zalneto.qhsdr.device.util.toInt

class WriteTokenReply :CmdReply<WriteTokenResult>(){
    override fun onParse(stack: BytesStack): WriteTokenResult {
        return WriteTokenResult(
            ssn = stack.pop(56).toString(Charsets.UTF_8).trimEnd('\u0000'),
            fw_version_flag = stack.pop(1).toString(Charsets.UTF_8),
            fw_version_value = stack.pop(2).toInt(),
            binded = stack.pop(1).toInt()
        )
    }

    override fun code(): CmdCode {
        return CmdCode.HAND_SHAKE
    }
}
