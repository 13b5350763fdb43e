/*
 * Root exception with a numeric code; message reads "SmartVoxException: code <code>, <msg>".
 */
package com.zalneto.qhsdr.device.exception

open class SVException(val code: Int, msg: String) : Exception("SmartVoxException: code $code, $msg")
