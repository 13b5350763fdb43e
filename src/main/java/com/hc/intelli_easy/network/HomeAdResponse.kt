/*
 * Carries parcelable home ad data: two nullable image URLs, a string show switch and the click
 * Action.
 */
package com.hc.intelli_easy.network

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class HomeAdResponse(
    val imageUrl: String?, //图片url
    val show: String, // 显示开关
    val imageUrlV2: String?,
    val action: Action // 点击跳转的详情信息
): Parcelable
