/*
 * Parcelable pairing of a required ShareVideoInfo with an optional platform list that defaults to
 * null.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShareVideoParams(
    val platforms: List<String>? = null,
    val shareInfo: ShareVideoInfo
) : Parcelable
