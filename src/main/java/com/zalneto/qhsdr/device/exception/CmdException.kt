/*
 * Base for command failures: stores the failing command and builds the message from an ErrorCode's
 * code and text.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

open class CmdException(
        val cmd: CommandType,
        code: ErrorCode
) : SVException(code.code, "SmartVoxException: cmd $cmd, code ${code.code}, ${code.msg}")
