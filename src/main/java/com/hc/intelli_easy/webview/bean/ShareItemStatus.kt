/*
 * Holds enable and selectAll as strings rather than booleans; Parcelable via Parcelize.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShareItemStatus(
    val enable: String,
    val selectAll: String,
) : Parcelable
