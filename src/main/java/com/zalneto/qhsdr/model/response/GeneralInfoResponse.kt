package com.zalneto.qhsdr.model.response

/**
 * msg and mac have no defaults and must be supplied. Data class equality compares the mac
 * ByteArray by reference, not by content.
 */
data class GeneralInfoResponse(
    var code: Int = 0, // 디바이스의 code status
    var msg: String, // 디바이스 SN code
    var mac: ByteArray, //  MAC address
)
