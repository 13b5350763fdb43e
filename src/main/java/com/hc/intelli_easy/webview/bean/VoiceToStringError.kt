/*
 * Parcelable error holder with a required code string and message string.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VoiceToStringError(
    val code: String,
    val message: String
): Parcelable
