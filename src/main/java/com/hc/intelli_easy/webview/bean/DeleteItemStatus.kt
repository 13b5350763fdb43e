/*
 * Wraps one flag, enable, stored as a string rather than a Boolean.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class DeleteItemStatus(
    val enable: String,
) : Parcelable
