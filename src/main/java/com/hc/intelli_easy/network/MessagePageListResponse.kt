package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** 消息分页响应体。 */
@Parcelize
data class MessagePageListResponse(
    val list: List<MessageItem>,
    val pageNum: Int,
    val pageSize: Int,
    val pages: Int,
    val total: Int,
) : Parcelable
