package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 标签项数据类 / Tag Item Data Class
 */
@Parcelize
data class TagItem(
    val url: String,
    val name: String,
    val businessType: String,
    val clientId: String? = null,
    val agentCode: String? = null,
    val tagId: String
) : Parcelable
