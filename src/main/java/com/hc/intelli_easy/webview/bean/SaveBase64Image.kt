/*
 * Holds one string payload, made Parcelable by the Parcelize plugin.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SaveBase64Image(
    val data: String,
) : Parcelable
