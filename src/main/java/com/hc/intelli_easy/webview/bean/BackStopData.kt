/*
 * Parcelable stop result with a code, session and file size, all as Strings.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BackStopData(
    val code: String,
    val sessionId: String,
    val fileSize: String
) : Parcelable
