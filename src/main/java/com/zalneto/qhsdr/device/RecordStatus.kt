/*
 * Pairs a recording state with the device response for its start, end, pause or resume; any
 * response not passed in stays null, and nothing checks it matches the state.
 */
package com.zalneto.qhsdr.device

import com.zalneto.qhsdr.model.response.RecordingEndResponse
import com.zalneto.qhsdr.model.response.RecordingPauseResponse
import com.zalneto.qhsdr.model.response.RecordingResumeResponse
import com.zalneto.qhsdr.model.response.RecordingStartResponse

class RecordStatus(
    val state: RecordState,
    val startResponse: RecordingStartResponse? = null,
    val endResponse: RecordingEndResponse? = null,
    val pauseResponse: RecordingPauseResponse? = null,
    val resumeResponse: RecordingResumeResponse? = null
)
