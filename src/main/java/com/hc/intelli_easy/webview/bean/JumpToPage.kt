package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 跳转页面相关的参数数据类
 */
@Parcelize
data class JumpToPage(
    val route: String
) : Parcelable
