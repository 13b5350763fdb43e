/*
 * Carries a parcelable click target: a nullable route, a native flag held as a string, and
 * RouteParams.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import com.hc.intelli_easy.webview.bean.RouteParams
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Action(
    val route: String?,
    val isNative: String,
    val routeParams: RouteParams
): Parcelable
