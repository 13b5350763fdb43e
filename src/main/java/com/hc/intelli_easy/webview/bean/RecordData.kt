/*
 * Parcelable wrapper holding a single required, non-null data string.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RecordData(
    val data: String
) : Parcelable
