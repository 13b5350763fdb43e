/*
 * Parcelable value carrying only a string id, with no default value or checks.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class CancelDownLoad(
    val id:String,
):Parcelable
