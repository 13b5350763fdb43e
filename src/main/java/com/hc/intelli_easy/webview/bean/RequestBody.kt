/*
 * Parcelable body holding only one required, non-null sessionId string.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class RequestBody(
    val sessionId: String
) : Parcelable
