/*
 * Holds the recording scene after a change: 1 for offline, 2 for online.
 */
package com.zalneto.qhsdr.model.response

data class SceneChangeResponse(
    /**
     * 录音场景，1为线下，2为线上
     */
    var recScene : Int = 0
)
