/*
 * Unbind command whose payload is one zero flag byte. Because createReply returns null, hasReply
 * is false and no reply is expected.
 */
package com.qihoo.smartvox.device.cmd

import com.qihoo.smartvox.device.cmd.base.CmdCode
import com.qihoo.smartvox.device.cmd.base.OptCmd
import com.zalneto.qhsdr.device.cmd.reply.CmdReply

class Unbind :OptCmd() {
    override fun createReply(): CmdReply<*>? {
        return null
    }

    override fun code(): CmdCode {
        return CmdCode.UNBIND
    }

    override fun buildPayload(): ByteArray {
        val bytes = mutableListOf<Byte>()

        // tlv command flag
        bytes.add(0x00)

        return bytes.toByteArray()
    }
}
