/*
 * Holds a recording start reply: session ID, scene, UTC start time and status code.
 */
package com.zalneto.qhsdr.model.response

data class RecordingStartResponse(
    /**
     * 录音会话的唯一ID
     */
    var sessionId : Int =0,
    /**
     * 表示录音场景，1代表线下，2代表线上场景
     */
    var scene : Int = 0,
    /**
     * 录音开始时间，UTC时间
     */
    var start : Int = 0,
    /**
     * 是否开启成功，0成功，1失败
     */
    var status : Int = 0
)
