package com.zalneto.qhsdr.device

/**
 * 录音数据回调接口
 *
 */
interface RecordDataCallback {
    /**
     * 录音数据回调
     *
     * @param data 录音数据
     */
    fun onRecordData(data: ByteArray)
}
