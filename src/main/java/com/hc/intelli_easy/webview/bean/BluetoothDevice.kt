/*
 * Parcelable pair of a raw payload, written via Parcel.writeValue, and a code defaulting to "0".
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

@Parcelize
data class BluetoothDevice(
    val data: @RawValue Any,
    val code: String="0"
):Parcelable
