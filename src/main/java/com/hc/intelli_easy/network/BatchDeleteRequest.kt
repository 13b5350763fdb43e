package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 批量删除请求
 */
@Parcelize
data class BatchDeleteRequest(
    val sessionIds: List<String>
) : Parcelable
