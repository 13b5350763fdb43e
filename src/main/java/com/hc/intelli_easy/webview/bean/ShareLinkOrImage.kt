/*
 * Holds seven optional string fields, each defaulting to null, so an instance can be built from
 * any subset of them; the Parcelize plugin generates its Parcelable code.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ShareLinkOrImage(
    val title: String? = null,
    val text: String? = null,
    val url: String? = null,
    val image: String? = null,
    val thumbImage: String? = null,
    val type: String? = null,
    val platforms: String? = null,
) : Parcelable
