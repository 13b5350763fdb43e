/*
 * Parcelable download progress snapshot, with sizes and status kept as strings.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * videoPath may be left out and then stays null.
 */
@Parcelize
data class DownloadVideoStatus(
    val totalSize:String,
    val currentSize:String,
    val status:String,
    val videoPath:String? = null
):Parcelable
