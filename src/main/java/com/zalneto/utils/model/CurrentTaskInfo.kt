/*
 * Mutable record of one task's session, size, timing, name and checksum, all as strings.
 */
package com.zalneto.utils.model

data class CurrentTaskInfo(
    var sessionId: String,
    var fileSize: String,
    var startTime: String,
    var name: String,
    var duration: String,
    var md5: String
)
