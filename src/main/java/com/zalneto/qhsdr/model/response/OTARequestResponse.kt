/*
 * Holds a uid with start and end integers, all zero by default.
 */
package com.zalneto.qhsdr.model.response

data class OTARequestResponse(
    var uid: Int = 0x00,
    var start: Int = 0x00,
    var end: Int = 0x00,
)
