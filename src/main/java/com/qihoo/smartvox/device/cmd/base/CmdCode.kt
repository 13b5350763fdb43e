/*
 * Operation codes that OptCmd writes as two bytes; EmptyReply reports NONE.
 */
package com.qihoo.smartvox.device.cmd.base

enum class CmdCode(val value: Int) {
    HELLO(2),
    HAND_SHAKE(1),
    UNBIND(5),
    NONE(-1);
}
