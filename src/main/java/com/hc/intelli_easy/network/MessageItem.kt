package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** 消息分页条目。 */
@Parcelize
data class MessageItem(
    val event: Int,
    val messageContent: String,
    val messageId: String,
    val messageLink: String,
    val messageTitle: String,
    val readStatus: Int,
    val sendTime: String,
    val unreadCount: Int,
) : Parcelable
