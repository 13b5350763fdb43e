package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * <pre>
 *     desc   : 我的文件列表的response
 * </pre>
 */
@Parcelize
data class FileListResponse(
    val files:List<FileInfoApp>
):Parcelable
