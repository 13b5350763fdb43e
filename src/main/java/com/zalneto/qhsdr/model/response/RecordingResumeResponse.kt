/*
 * Holds the session ID returned when a recording resumes.
 */
package com.zalneto.qhsdr.model.response

data class RecordingResumeResponse(
    var sessionId : Int = 0,
)
