/*
 * Parcelable pair of a code string and a message string, both required and non-null.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PicSave(
    val code: String,
    val message: String
) : Parcelable
