/*
 * Command failure for a lost connection, always carrying code -105.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class DisconnectException(cmd: CommandType) : CmdException(cmd, ErrorCode.DISCONNECT)
