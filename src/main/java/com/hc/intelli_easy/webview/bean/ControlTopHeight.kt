/*
 * Parcelable value holding a single control string, accepted as given without any validation.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class ControlTopHeight(
    val control: String,
):Parcelable
