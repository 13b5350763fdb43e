/*
 * Pairs a url string with a title string as one Parcelable value.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShareConversation(
    val url: String,
    val title: String,
) : Parcelable
