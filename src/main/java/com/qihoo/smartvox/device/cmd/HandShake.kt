/*
 * Builds the handshake command payload: a command flag, a protocol version chosen from the Android
 * SDK level, a token-present flag and the bind token. The device's answer is parsed by
 * HandShakeReply.
 */
package com.qihoo.smartvox.device.cmd

import android.os.Build
import com.qihoo.smartvox.device.cmd.base.CmdCode
import com.qihoo.smartvox.device.cmd.base.OptCmd
import com.qihoo.smartvox.device.cmd.reply.HandShakeReply
import com.zalneto.qhsdr.device.DeviceBindManager
import com.zalneto.qhsdr.device.cmd.reply.CmdReply

open class HandShake :OptCmd() {

    override fun createReply(): CmdReply<*>? {
        return HandShakeReply()
    }

    override fun code(): CmdCode {
        return CmdCode.HAND_SHAKE
    }

    override fun buildPayload(): ByteArray {
        val bytes = mutableListOf<Byte>()
        // tlv command flag
        bytes.add(0x02)

        // tlv protocol version value
        bytes.add(getProtocolVersion().toByte())

        // tlv token has flag
        bytes.add(0x01)

        // tlv token value
        val tokenBytes = DeviceBindManager.getToken().toByteArray().copyOf(16).toList()
        bytes.addAll(tokenBytes)

        return bytes.toByteArray()
    }

    /**
     * Q or newer gives 3, O up to Q gives 2, and anything older gives 1. For example, SDK 28
     * yields 2.
     */
    fun getProtocolVersion(): Int {
        val sdkInt = Build.VERSION.SDK_INT
        return if (sdkInt >= Build.VERSION_CODES.Q) {
            3
        } else {
            if (sdkInt >= Build.VERSION_CODES.O) {
                2
            } else {
                1
            }
        }
    }
}
