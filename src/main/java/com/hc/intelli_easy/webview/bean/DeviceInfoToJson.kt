/*
 * Has the same fields as DeviceInfoFromJson but no SerializedName, so its keys are the plain
 * property names.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class DeviceInfoToJson(
    val name: String,
    val sn: String,
    val battery: String,
    val total: String,
    val used: String
) : Parcelable
