/*
 * Parcelable pair of required url and barType strings, carried inside PushJumpToPage.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RouteParams(
    val url: String,
    val barType: String
) : Parcelable
