package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

// 持久化类
@Parcelize
data class YouthDurationPersistence(
    val duration: Int = 0,
    val date: String? = null
) : Parcelable
