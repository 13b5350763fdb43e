@file:JvmName("SmartVoxWifiConnectorKt")

package com.zalneto.qhsdr.device.connector.wifi

// 连接错误次数，超过6次清除连接热点地址缓存
var connectErrorCount = 0
