/*
 * Parcelable BLE device record in which every field, forceUnbind included, is a String.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BackBleDevice(
    val name: String,
    val sn: String,
    val token: String,
    val forceUnbind: String
) : Parcelable
