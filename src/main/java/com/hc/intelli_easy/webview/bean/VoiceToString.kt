/*
 * Parcelable holder for a single string value, with parcel code generated by @Parcelize.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class VoiceToString(
    val data: String
): Parcelable
