/*
 * Callbacks for bind, connect, record state and recorded bytes; each defaults to a no-op.
 */
package com.zalneto.utils

import com.zalneto.qhsdr.device.RecordState

interface OnRecordHelperListener {

    fun onStateBind(isBind: Boolean) {}
    fun onStateConnect(isConnect: Boolean) {}
    fun onStateRecord(state: RecordState, sessionId: Int, fileSize: Int? = null) {}

    fun onRecordData(data: ByteArray){}
}
