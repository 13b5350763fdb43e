/*
 * Parcelable holder for a single title string, with parcel code generated by @Parcelize.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SyncWebTitle(
    val title: String
) : Parcelable
