package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 通用首页广告项
 */
@Parcelize
data class HomeAdGeneralItem(
    val popupId: String = "",
    val popupTitle: String = "",
    val popupType: String = "1",
    val imageUrlForApp: String = "",
    val imageUrlForPC: String = "",
    val action: HomeAdAction? = null
) : Parcelable
