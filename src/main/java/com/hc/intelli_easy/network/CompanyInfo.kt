package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 公司信息
 */
@Parcelize
data class CompanyInfo(
    val companyId: String?,
    val companyName: String?
) : Parcelable
