/*
 * Holds a device's manufacturer and project codes, version bytes, serial, bind state and transfer
 * version as a mutable data class. It overrides equality and hashing so that the byte array is
 * compared by its contents.
 */
package com.zalneto.qhsdr.model

/**
 * 设备及其扩展信息
 */
data class DeviceExtendInfo(
    var manufactCode: Int = 0,
    var projectCode: String = "",
    var version: ByteArray = ByteArray(0),
    var sn: String = "",
    var isBind: Int = 0,
    var tranVersion: Int = 0
) {
    // version is compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Also returns false when other is null, because other?.javaClass is then null and cannot
        // equal this class.
        if (javaClass != other?.javaClass) return false
        other as DeviceExtendInfo
        if (manufactCode != other.manufactCode) return false
        if (projectCode != other.projectCode) return false
        if (!version.contentEquals(other.version)) return false
        if (sn != other.sn) return false
        if (isBind != other.isBind) return false
        return tranVersion == other.tranVersion
    }

    /**
     * This must stay consistent with equals. contentHashCode gives two distinct arrays with the
     * same bytes the same hash, so lookups in hash sets and maps agree with equals.
     */
    override fun hashCode(): Int {
        var result = manufactCode
        result = 31 * result + projectCode.hashCode()
        result = 31 * result + version.contentHashCode()
        result = 31 * result + sn.hashCode()
        result = 31 * result + isBind
        result = 31 * result + tranVersion
        return result
    }
}
