/*
 * Holds device details read from JSON, where Gson's SerializedName maps hyphenated keys such as
 * battery-level onto plain property names that would otherwise not match.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class DeviceInfoFromJson(
    val name: String,
    val sn: String,
    @SerializedName("battery-level")
    val battery: String,
    @SerializedName("storage-total")
    val total: String,
    @SerializedName("storage-used")
    val used: String
) : Parcelable
