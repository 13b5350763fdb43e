/*
 * Command failure for a BLE write error, always carrying code -104.
 */
package com.zalneto.qhsdr.device.exception

import com.zalneto.qhsdr.constant.CommandType

class BleWriteException(cmd: CommandType) : CmdException(cmd, ErrorCode.BLE_WRITE_ERROR)
