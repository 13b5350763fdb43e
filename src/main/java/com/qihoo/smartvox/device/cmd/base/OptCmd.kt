/*
 * Frames an operation command as one type byte, a two-byte operation code and the subclass
 * payload. Each subclass picks its reply parser, and a null parser means no reply.
 */
package com.qihoo.smartvox.device.cmd.base

import com.zalneto.qhsdr.device.cmd.reply.CmdReply

abstract class OptCmd : Cmd {

    fun toBytes(): ByteArray {
        val bytes = mutableListOf<Byte>()

        // tlv type
        bytes.add(getType().value.toByte())

        // tlv operation code
        bytes.addAll(toTwoBytes(code().value).toList())

        // tlv payload
        bytes.addAll(buildPayload().toList())

        return bytes.toByteArray()
    }

    abstract fun createReply(): CmdReply<*>?
    fun hasReply(): Boolean {
        return createReply() != null
    }

    abstract fun buildPayload(): ByteArray

    /**
     * Low byte first: 0x0102 becomes [0x02, 0x01], and bits above 16 are dropped.
     */
    fun toTwoBytes(int: Int): ByteArray {
        return byteArrayOf((int and 0xff).toByte(), (int.shr(8) and 0xff).toByte())
    }

    open fun getType(): CmdType {
        return CmdType.OPT_CMD
    }
}
