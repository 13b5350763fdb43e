/*
 * Parcelable pair of sessionId and fileSize, both kept as non-null strings.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RecordFileInfo(
    val sessionId: String,
    val fileSize: String
) : Parcelable
