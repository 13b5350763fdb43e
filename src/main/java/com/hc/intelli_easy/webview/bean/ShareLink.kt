/*
 * Groups three required strings, title, text and url, into one Parcelable value.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShareLink(
    val title: String,
    val text: String,
    val url: String,
) : Parcelable
