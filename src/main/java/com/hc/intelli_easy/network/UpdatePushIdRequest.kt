package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Update push ID request data class / 更新推送 ID 请求数据类
 * 
 * 用于更新推送注册 ID
 */
@Parcelize
data class UpdatePushIdRequest(
    val type: String,  // 推送类型
    val registrationID: String  // 推送注册 ID
) : Parcelable
