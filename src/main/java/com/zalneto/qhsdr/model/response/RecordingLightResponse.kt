/*
 * Wraps a single onoff integer, zero by default.
 */
package com.zalneto.qhsdr.model.response

data class RecordingLightResponse(
    var onoff: Int = 0x00,
)
