/*
 * Parcelable video-share data in which only title is required, and the five other fields default
 * to null.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize

data class ShareVideoInfo(
    val title: String,
    val text: String? = null,
    val url: String? = null,
    val image: String? = null,
    val imageUrl: String? = null,
    val videoUrl: String? = null,
) : Parcelable
