/*
 * Holds device identity: ID, serial number, hardware version flag and bytes, and bind state.
 * Equality and hashing are written by hand so the version bytes compare by content.
 */
package com.zalneto.qhsdr.model.response

data class SSNResponse(
    /**
     * 设备id
     */
    var deviceId : String = "",
    /**
     * 设备序列号
     */
    var ssn : String = "",

    /**
     * 硬件版本标签
     */
    var version_flag : Char = '0',
    /**
     *  硬件版本
     */
    var version : ByteArray = byteArrayOf(),
    /**
     * 是否已经绑定过了，1代表已经绑定，0代表没绑定
     */
    var isBind : Int = 0
){
    /**
     * Without this override, the data class would compare the version array by reference, so
     * replies with equal bytes would differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SSNResponse

        if (deviceId != other.deviceId) return false
        if (ssn != other.ssn) return false
        if (version_flag != other.version_flag) return false
        if (!version.contentEquals(other.version)) return false
        if (isBind != other.isBind) return false

        return true
    }

    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + ssn.hashCode()
        // Adds the char's Int code so the flag enters the 31-multiplier hash like the other
        // fields.
        result = 31 * result + version_flag.code
        result = 31 * result + version.contentHashCode()
        result = 31 * result + isBind
        return result
    }
}
