/*
 * Callback with no arguments, signalling that the device connection was lost.
 */
package com.zalneto.qhsdr.device.connector.ble

interface OnDeviceDisconnectedListener {
    fun onDeviceDisconnected()
}
