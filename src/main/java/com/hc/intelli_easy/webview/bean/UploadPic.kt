/*
 * Parcelable pairing any payload with a code that defaults to "1". @RawValue makes data be written
 * by its runtime type, so an unsupported type fails only when parcelled.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

@Parcelize
data class UploadPic(
    val data: @RawValue Any,
    val code: String = "1"
) : Parcelable
