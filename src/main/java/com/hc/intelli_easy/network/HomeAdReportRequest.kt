package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 首页广告上报请求（popupId、popupTitle、popupType）。
 */
@Parcelize
data class HomeAdReportRequest(
    val popupId: String,
    val popupTitle: String,
    val popupType: String,
) : Parcelable
