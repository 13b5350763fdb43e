/*
 * Callback with no arguments, signalling that a device connection was made.
 */
package com.zalneto.qhsdr.device.connector.ble

interface OnDeviceConnectedListener {
    fun onDeviceConnected()
}
