package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 中秋节URL数据模型
 */
@Parcelize
data class MidAutumnUrlResponse(
    val url: String? = null,
    val activityName: String? = null
) : Parcelable
