/*
 * Groups four integer storage-space fields, all defaulting to zero, with isFull kept as an Int.
 */
package com.zalneto.qhsdr.model.response

data class SystemSpaceResponse(
    var totalSpace: Int = 0,
    var free: Int = 0,
    var useRate: Int = 0,
    var isFull: Int = 0
)
