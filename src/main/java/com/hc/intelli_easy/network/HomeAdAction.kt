/*
 * Parcelable ad action carrying an optional route, a native flag and route parameters.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Every field has a default, so HomeAdAction() builds with no arguments.
 */
@Parcelize
data class HomeAdAction(
    val route: String? = null,
    val isNative: String = "0", // 是否原生
    val routeParams: HomeAdRouteParams? = null
) : Parcelable
