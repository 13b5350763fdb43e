/*
 * Holds one chunk of a downloaded recording file: session, status, total length, offset, chunk
 * length and bytes. Equality and hashing are written by hand so the byte array is compared by
 * content.
 */
package com.zalneto.qhsdr.model.response

data class RecordingMarkResponse(
    /**
     * 录音会话的唯一ID
     */
    var sessionId : Int = 0,
    /**
     * 是否成功
     */
    var status: Int = 0,
    /**
     * 下载文件的总长度
     */
    var total: Int = 0,
    /**
     * 下载文件的长度
     */
    var index: Int = 0,
    /**
     * 下载片段的长度
     */
    var len: Int =  0,
    /**
     * 文件数据片段，len大小字符数组
     */
    var data : ByteArray = byteArrayOf()
){
    /**
     * A data class compares a ByteArray by reference, so two replies with identical bytes would
     * otherwise count as unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RecordingMarkResponse

        if (sessionId != other.sessionId) return false
        if (status != other.status) return false
        if (total != other.total) return false
        if (index != other.index) return false
        if (len != other.len) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId
        result = 31 * result + status
        result = 31 * result + total
        result = 31 * result + index
        result = 31 * result + len
        // Uses contentHashCode to match contentEquals in equals, so equal payloads give equal
        // hashes.
        result = 31 * result + data.contentHashCode()
        return result
    }
}
