/*
 * Callback delivering the list of GATT services that discovery found.
 */
package com.zalneto.qhsdr.device.connector.ble

import android.bluetooth.BluetoothGattService

interface OnServicesDiscoveredListener {
    fun onServicesDiscovered(services: List<BluetoothGattService>)
}
