/*
 * Connection states with integer values; DISABLED and HANDSHAKE_ERROR are negative.
 */
package com.qihoo.smartvox.device

enum class DeviceConnectState(val value: Int) {
    NONE(0),
    SCANNING(10),
    HAND_SHAKING(30),
    CONNECTED(40),
    CONNECTING(20),
    DISABLED(-10),
    HANDSHAKE_ERROR(-20)
}
