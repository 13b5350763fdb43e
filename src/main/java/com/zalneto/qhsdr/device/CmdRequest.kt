/*
 * Pairs a command with the optional callback that receives its result.
 */
package com.zalneto.qhsdr.device

import com.qihoo.smartvox.device.cmd.base.OptCmd

data class CmdRequest(val cmd: OptCmd, val resultCallback: OnCmdResult?)
