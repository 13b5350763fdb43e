/*
 * Pairs a required id with a required url as one Parcelable value.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class DownloadAndShare(
    val id: String,
    val url: String,
) : Parcelable
