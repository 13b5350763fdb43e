/*
 * Wraps a version byte array. equals and hashCode use its contents, so two instances holding the
 * same bytes compare equal and hash alike.
 */
package com.zalneto.qhsdr.model.response

data class ZhiyinVersionResponse(
    var version: ByteArray = ByteArray(0)
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ZhiyinVersionResponse

        if (!version.contentEquals(other.version)) return false

        return true
    }

    override fun hashCode(): Int {
        return version.contentHashCode()
    }
}
