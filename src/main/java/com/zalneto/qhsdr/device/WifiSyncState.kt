/*
 * Wi-Fi sync states; value 2 is unused; errorCode and errorMsg are mutable on singleton constants,
 * so every holder shares them.
 */
package com.zalneto.qhsdr.device

enum class WifiSyncState(val value: Int, var errorCode: Int = 0, var errorMsg: String = "") {
    UNKNOWN(0),
    SYNCING(1),
    FAILED(3),
    COMPLETE(4),
    START(5),
    CONNECTING(6),
}
