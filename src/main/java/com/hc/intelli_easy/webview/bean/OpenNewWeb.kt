/*
 * Parcelable payload with a required url; appbarHidden, title, subtitle and barType may be null
 * and default to "1", empty text and "0" when omitted.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class OpenNewWeb(
    val url: String,
    val appbarHidden: String? = "1",
    val title: String? = "",
    val subtitle: String? = "",
    val barType: String? = "0"
) : Parcelable
