/*
 * Parcelable BLE result that holds only a code string.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class BackBleData(
    val code: String
) : Parcelable
