/*
 * Request payload pairing a session id with a scene; @Keep prevents shrinking from removing or
 * renaming it.
 */
package com.zalneto.qhsdr.model.response

import androidx.annotation.Keep

@Keep
data class CleanFileRequestVo(
    /**
     * 会话id
     */
    var sessionId: Long = 0,
    var scene: Long = 0,
)
