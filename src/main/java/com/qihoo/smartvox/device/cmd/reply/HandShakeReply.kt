/*
 * Parses a handshake reply into a HandShakeResult by popping fields off the byte stack in wire
 * order.
 */
package com.qihoo.smartvox.device.cmd.reply

import com.qihoo.smartvox.device.cmd.base.CmdCode
import com.zalneto.qhsdr.device.cmd.reply.CmdReply
import com.zalneto.qhsdr.device.util.BytesStack
import com.zalneto.qhsdr.device.util.toInt

class HandShakeReply : CmdReply<HandShakeResult>() {

    override fun onParse(stack: BytesStack): HandShakeResult {
        // Status comes first, and 0 means success. Arguments are evaluated in the order written,
        // so the six remaining bytes must follow this layout.
        val status = stack.pop(1).toInt()
        return HandShakeResult(
            isSuccess = status == 0,
            status = status,
            serverTime = stack.pop(2).toInt(),
            btEnabled = stack.pop(1).toInt(),
            btValue = stack.pop(1).toInt(),
            srEnabled = stack.pop(1).toInt(),
            ledEnabled = stack.pop(1).toInt(),
        )
    }

    override fun code(): CmdCode {
        return CmdCode.HAND_SHAKE
    }
}
