package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 中秋节弹窗图片数据模型
 */
@Parcelize
data class MidAutumnPopupResponse(
    val imageUrl: String?
) : Parcelable
