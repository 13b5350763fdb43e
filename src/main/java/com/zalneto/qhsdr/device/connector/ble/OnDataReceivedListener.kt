/*
 * Callback that hands over received data as a raw byte array.
 */
package com.zalneto.qhsdr.device.connector.ble

interface OnDataReceivedListener {
    fun onDataReceived(data: ByteArray)
}
