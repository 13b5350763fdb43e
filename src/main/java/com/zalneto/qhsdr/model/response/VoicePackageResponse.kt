/*
 * Holds one voice packet: session id, status, position index among a total count, length, a start
 * value and the raw bytes, all mutable with zero or empty defaults.
 */
package com.zalneto.qhsdr.model.response

data class VoicePackageResponse(
    var sessionId: Int = 0,
    var status: Int = 0,
    var index: Int = 0,
    var total: Int = 0,
    var len: Int = 0,
    var start: Long = 0,
    var data: ByteArray = ByteArray(0)
) {

    /**
     * The generated data-class equality would compare the data array by reference, so both methods
     * are overridden to compare it by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VoicePackageResponse

        if (sessionId != other.sessionId) return false
        if (status != other.status) return false
        if (index != other.index) return false
        if (total != other.total) return false
        if (len != other.len) return false
        if (start != other.start) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId
        result = 31 * result + status
        result = 31 * result + index
        result = 31 * result + total
        result = 31 * result + len
        result = 31 * result + start.hashCode()
        // contentHashCode keeps hashing consistent with equals, so two packets with the same bytes
        // hash alike.
        result = 31 * result + data.contentHashCode()
        return result
    }
}
