/*
 * Holds a recording pause reply: session, scene, UTC start time and result code.
 */
package com.zalneto.qhsdr.model.response

data class RecordingPauseResponse(
    var sessionId : Int = 0,
    /**
     * 表示录音场景，1代表线下，2代表线上场景
     */
    var scene : Int = 0,
    /**
     * 录音开始时间，UTC时间
     */
    var start : Int = 0,
    /**
     * 暂停是否成功，0成功，1失败
     */
    var result : Int = 0,
)
