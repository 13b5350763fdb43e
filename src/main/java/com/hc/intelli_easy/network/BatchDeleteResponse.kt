package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 批量删除响应
 */
@Parcelize
data class BatchDeleteResponse(
    val deleted: List<String>,
    val failed: List<String>
) : Parcelable
