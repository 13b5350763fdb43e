package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 会话列表响应数据类 / Session List Response Data Class
 */
@Parcelize
data class SessionListResponse(
    val total: Int,           // 总数
    val code: Int,            // 响应代码
    val data: List<SessionItem>, // 会话列表
    val pageSize: Int,        // 每页大小
    val page: Int,            // 当前页码
    val message: String       // 响应消息
) : Parcelable
