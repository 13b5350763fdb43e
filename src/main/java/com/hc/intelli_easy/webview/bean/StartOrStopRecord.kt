/*
 * Parcelable wrapper that carries one required string in its type field.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize

data class StartOrStopRecord(
    val type: String
) : Parcelable
