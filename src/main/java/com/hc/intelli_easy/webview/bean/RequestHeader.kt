/*
 * Parcelable header holding only one required, non-null token string.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RequestHeader(
    val token: String
) : Parcelable
