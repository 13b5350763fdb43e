/*
 * Callback for a GATT characteristic write result; gatt and characteristic may be null.
 */
package com.zalneto.qhsdr.device.connector.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

interface OnCharacteristicWriteListener {
    fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int)
}
