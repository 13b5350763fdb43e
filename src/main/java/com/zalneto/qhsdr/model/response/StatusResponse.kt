/*
 * Holds six integer status fields, each zero unless set when constructed.
 */
package com.zalneto.qhsdr.model.response

data class StatusResponse(
    var state: Int = 0,
    var udisk: Int = 0,
    var privacy: Int = 0,
    var keyState: Int = 0,
    var micMode: Int = 0,
    var usbmsCtl: Int = 0
)
