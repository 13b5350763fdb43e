/*
 * Holds the service UUIDs, where bleServiceUUID carries sends and notifications.
 */
@file:JvmName("BleConnectorKt")

package com.qihoo.smartvox.device.connector.ble

import java.util.UUID

val bleServiceUUID = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb")
// 电量服务UUID
val batteryServiceUUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
