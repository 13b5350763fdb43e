/*
 * Reply parser that reads nothing from the stack and reports the NONE code.
 */
package com.qihoo.smartvox.device.cmd.reply

import com.qihoo.smartvox.device.cmd.base.CmdCode
import com.zalneto.qhsdr.device.cmd.reply.CmdReply
import com.zalneto.qhsdr.device.util.BytesStack

class EmptyReply : CmdReply<Unit>() {

    override fun onParse(stack: BytesStack) {

    }

    override fun code(): CmdCode {
        return CmdCode.NONE
    }
}
