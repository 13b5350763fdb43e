/*
 * Holds a string code and optional task progress data, which defaults to null.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class CurrentTaskBackCode(
    val code: String,
    val data: CurrentTaskBackData? = null
) : Parcelable
