package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** 消息分页请求体。 */
@Parcelize
data class MessagePageListRequest(
    val pageNum: Int = 1,
    val pageSize: Int = 1,
) : Parcelable
