/*
 * Holds an immutable ssn string and an integer status, both required.
 */
package com.zalneto.qhsdr.model.response

data class WifiRouterQueryResponse(
    val ssn: String,
    val status: Int
)
