/*
 * Parcelable pair of required strings, an image and a message, for a poster.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SharePosterInfo(
    val image: String,
    val msg: String,
) : Parcelable
