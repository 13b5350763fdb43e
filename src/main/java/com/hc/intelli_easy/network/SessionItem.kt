package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 会话项数据类 / Session Item Data Class
 */
@Parcelize
data class SessionItem(
    val sessionId: String,    // 会话ID / Session ID
    val userId: String,       // 用户ID
    val title: String,        // 会话标题
    val agentType: Int,       // Agent 类型
    val outputStyle: String,  // 输出风格
    val agentCode: String,    // Agent 码
    val status: Int,          // 状态
    val link: String,         // 链接
    val messageCount: Int,    // 消息数量
    val lastMessagePreview: String, // 最后消息预览
    val createdAt: String,    // 创建时间字符串
    val updatedAt: String,    // 更新时间字符串
    val userCenterClientId: String, // 用户中心客户端 ID
    val lastSessionId: String // 上一次会话 ID
) : Parcelable
