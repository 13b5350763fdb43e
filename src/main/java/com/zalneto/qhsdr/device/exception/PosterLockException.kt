/*
 * Command failure built from POSTER_LOCKED, carrying code -101 and its message.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class PosterLockException(cmd: CommandType) : CmdException(cmd, ErrorCode.POSTER_LOCKED)
