/*
 * Overall sync progress (file counts, percentage and speed), each held as a mutable string.
 */
package com.zalneto.utils.model

data class SyncProgressInfo(
    var totalFiles: String,
    var completedFiles: String,
    var percentage: String,
    var speed: String
)
