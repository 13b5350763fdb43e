/*
 * Command failure built from LOCK_IDELE, carrying code -102 and its message.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class IdleLockException(cmd: CommandType) : CmdException(cmd, ErrorCode.LOCK_IDELE)
