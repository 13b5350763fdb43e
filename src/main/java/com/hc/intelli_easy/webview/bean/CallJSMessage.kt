/*
 * Parcelable message carrying a required action name and optional GetAppInfo parameters, which are
 * null by default.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class CallJSMessage(
    var parameters: GetAppInfo? = null,
    var action: String
) : Parcelable
