/*
 * Parcelable user record of six required non-null strings; isMember is kept as a String, not a
 * Boolean.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserData(
    val id: String,
    val nickname: String,
    val avatar: String,
    val phone: String,
    val job: String,
    val isMember: String,
) : Parcelable
