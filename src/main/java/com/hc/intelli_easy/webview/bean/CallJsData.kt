/*
 * Parcelable wrapper around a single nullable CallJSMessage, held in its data field.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class CallJsData(
    var data: CallJSMessage?
) : Parcelable
