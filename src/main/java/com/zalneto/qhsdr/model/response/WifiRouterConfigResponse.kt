/*
 * Holds only an integer status, zero unless assigned.
 */
package com.zalneto.qhsdr.model.response

data class WifiRouterConfigResponse(
    var status: Int = 0,
)
