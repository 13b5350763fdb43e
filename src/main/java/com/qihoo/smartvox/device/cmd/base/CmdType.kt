/*
 * Frame type values; OptCmd writes one as the first byte of its frame.
 */
package com.qihoo.smartvox.device.cmd.base

enum class CmdType(val value:Int) {
    OPT_CMD(0x01),
    AUDIO(0x02),
    OTA(0x03),
    DRTF(0x04)
}
