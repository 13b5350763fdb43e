/*
 * Pairs a uid with a status code; both default to zero.
 */
package com.zalneto.qhsdr.model.response

data class OTACompleteResponse(
    var uid: Int = 0x00,
    var status: Int = 0x00,
)
