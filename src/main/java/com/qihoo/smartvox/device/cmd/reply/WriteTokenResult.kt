/*
 * Values that WriteTokenReply reads, listed in wire order.
 */
package com.qihoo.smartvox.device.cmd.reply

data class WriteTokenResult(
    val ssn:String,
    val fw_version_flag:String,
    val fw_version_value:Int,
    val binded:Int
)
