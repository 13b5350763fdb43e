@file:JvmName("CmdReplyKt")

package com.zalneto.qhsdr.device.cmd.reply

import com.qihoo.smartvox.device.cmd.reply.HandShakeReply

/**
 * Holds one instance per reply type, so each reply's last result stays until the next parse (a
 * failed parse clears it).
 */
val cmdReplyList: List<CmdReply<*>> = listOf(
        HandShakeReply(),
)
