/*
 * Parcelable payload pairing a route and an isNative string with a nested RouteParams, which is
 * itself Parcelable, so all three travel together.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PushJumpToPage(
    val route: String,
    val isNative: String,
    val routeParams: RouteParams
) : Parcelable
