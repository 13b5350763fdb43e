/*
 * Holds a single integer status, which is zero when not set.
 */
package com.zalneto.qhsdr.model.response

data class WifiCloseResponse(
    var status: Int = 0,
)
