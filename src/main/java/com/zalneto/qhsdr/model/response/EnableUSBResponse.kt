/*
 * Holds three integer USB fields; the zero defaults allow building it without arguments.
 */
package com.zalneto.qhsdr.model.response

data class EnableUSBResponse(
    var result: Int = 0,
    var usbConfig: Int = 0,
    var usbmsCtl: Int = 0,
)
