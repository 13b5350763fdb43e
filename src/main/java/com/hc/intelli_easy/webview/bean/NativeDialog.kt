package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 原生Dialog弹窗参数数据类
 */
@Parcelize
data class NativeDialog(
    val bizType: String
) : Parcelable
