/*
 * Parcelable upload parameters: the session, target URL, custom header and body, and the file's
 * form field name.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class AudioUploadRequest(
    val sessionId: String,
    val requestUrl: String,
    val requestHeader: RequestHeader, // 自定义请求头
    val requestBody: RequestBody,    // 自定义请求体
    val formDataName: String      // 文件表单字段名
) : Parcelable
