/*
 * Carries file counts, kept as strings, together with the current task, packaged as a Parcelable.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class CurrentTaskBackData(
    val totalFiles: String,
    val completedFiles: String,
    val failedFiles: String,
    val currentTask: CurrentTask,
) : Parcelable
