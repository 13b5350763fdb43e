/*
 * Parcelable holder for a single integer position, with parcel code generated by @Parcelize.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TabChangeEvent(
    val position: Int
): Parcelable
