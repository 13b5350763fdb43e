/*
 * Wraps an optional ShareLinkOrImage as shareInfo, null by default; Parcelable via Parcelize.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShareLinkOrImageBig(
    val shareInfo: ShareLinkOrImage? = null,
) : Parcelable
