/*
 * Contract shared by commands: each one supplies the CmdCode that identifies it.
 */
package com.qihoo.smartvox.device.cmd.base

interface Cmd {
    fun code(): CmdCode
}
