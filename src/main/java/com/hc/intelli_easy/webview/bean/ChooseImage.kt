/*
 * Parcelable value holding type and upload strings plus a maxCount that is 1 when the constructor
 * omits it.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class ChooseImage(
    val type: String,
    val upload: String,
    val maxCount: Int =1
):Parcelable
