/*
 * Parcelable wrapper around an optional SharePosterInfo, which is null when constructed without
 * arguments.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SharePosterInfoBig(
    val shareInfo: SharePosterInfo? = null,
) : Parcelable
