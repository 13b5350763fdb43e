/*
 * Wi-Fi connection error codes; WRONG_SSID is negative, and DISCONNECT equals 10010.
 */
package com.zalneto.qhsdr.device.connector.wifi

object ErrorCode {
    const val WRONG_SSID = -10
    const val CONNECT_ERROR = 1002
    const val CONNECT_TIMEOUT = 1003
    const val DISCONNECT = 1_0010
}
