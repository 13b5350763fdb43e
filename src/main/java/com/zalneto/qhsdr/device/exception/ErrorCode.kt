/*
 * Negative error codes with messages used by the exceptions; each constant has a distinct code.
 */
package com.zalneto.qhsdr.device.exception

enum class ErrorCode(val code: Int, val msg: String) {

    POSTER_LOCKED(-101, "Poster has been locked"),
    LOCK_IDELE(-102, "Lock has wasted too long"),
    FILE_ERROR(-103, "Device file error"),
    BLE_WRITE_ERROR(-104, "Ble write error"),
    DISCONNECT(-105, "Disconnect"),
}
