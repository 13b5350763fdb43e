/*
 * Snapshot of an upgrade: state, progress of total, error code and message.
 */
package com.zalneto.qhsdr.device

data class OTAStatus(
    val state: OTAState, val progress: Int, val total: Int, val errorCode: Int, val errorMsg: String
)
