/*
 * Device file failure: code is always -103; the device's code appears only in the message.
 */
package com.zalneto.qhsdr.device.exception

class DeviceFileErrorException(code: Int) : SVException(ErrorCode.FILE_ERROR.code, "Device file error: code $code")
