package com.qihoo.smartvox.device.cmd.reply

/**
 * The device's answer to HandShake, as HandShakeReply reads it.
 */
data class HandShakeResult(
    val isSuccess: Boolean,
    val status: Int,
    val serverTime: Int,
    val btEnabled: Int,
    val btValue: Int,
    val srEnabled: Int,
    val ledEnabled: Int
)
