package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 判断是否被邀请的响应
 */
@Parcelize
data class CheckInvitedResponse(
    val invited: Boolean,
    val companies: List<CompanyInfo>?
) : Parcelable
