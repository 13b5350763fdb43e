/*
 * Carries a uid, a status, a version flag and raw version bytes. It replaces the generated
 * equality and hashing so that the byte array is compared by content.
 */
package com.zalneto.qhsdr.model.response

data class OTANotificationResponse(
    var uid: Int = 0x00,
    var status: Int = 0x00,
    var ver_flag: Char = '0',
    var version: ByteArray = byteArrayOf()
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as OTANotificationResponse

        if (uid != other.uid) return false
        if (status != other.status) return false
        if (ver_flag != other.ver_flag) return false
        // Arrays compare by reference by default, so contentEquals is what makes two responses
        // with equal version bytes equal.
        if (!version.contentEquals(other.version)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + status
        result = 31 * result + ver_flag.hashCode()
        // contentHashCode keeps the hash consistent with the content-based equals.
        result = 31 * result + version.contentHashCode()
        return result
    }
}
