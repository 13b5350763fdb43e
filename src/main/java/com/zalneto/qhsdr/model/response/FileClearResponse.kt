/*
 * Wraps one status integer; unlike its siblings, it is immutable and has no default.
 */
package com.zalneto.qhsdr.model.response

data class FileClearResponse(
    val status: Int
)
