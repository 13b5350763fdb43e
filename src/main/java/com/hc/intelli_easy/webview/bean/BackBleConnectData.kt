/*
 * Parcelable BLE connection result: a code plus the device's sn and name.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BackBleConnectData(
    val code: String,
    val sn: String,
    val name: String
) : Parcelable
