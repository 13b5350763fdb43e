package com.qihoo.smartvox.device.cmd

import com.zalneto.qhsdr.device.DeviceBindManager
import com.zalneto.qhsdr.device.cmd.reply.CmdReply

/**
 * code() is inherited, so this is sent as HAND_SHAKE. It differs only in the has-token flag being
 * 0x00 and in having no reply.
 */
class WriteToken :HandShake() {
    override fun createReply(): CmdReply<*>? {
        return null
    }

    override fun buildPayload(): ByteArray {
        val bytes = mutableListOf<Byte>()
        // tlv command flag
        bytes.add(0x02)
        // tlv protocol version value
        bytes.add(getProtocolVersion().toByte())

        // tlv token has flag
        bytes.add(0x00)

        // tlv token value
        val tokenBytes = DeviceBindManager.getToken().toByteArray().copyOf(16).toList()
        bytes.addAll(tokenBytes)

        return bytes.toByteArray()
    }
}
