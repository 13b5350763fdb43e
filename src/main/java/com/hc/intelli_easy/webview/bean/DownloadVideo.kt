/*
 * Wraps one video URL as a Parcelable value.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelize generates the Parcelable code.
 */
@Parcelize
data class DownloadVideo(val url:String):Parcelable
