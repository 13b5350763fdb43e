/*
 * Parcelable holder for a single Int named clear, with parcel code generated by @Parcelize.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UnBindData(
    val clear:Int,
): Parcelable
