package com.hc.intelli_easy.webview.bean

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * <pre>
 *     desc   : 我的文件模型
 * </pre>
 */
@Parcelize
data class FileInfoApp(
    val analysisStatus:String,
    val analysisFailMsg:String?,
    val readStatus:String,
    val fileStorageStatus:String,
    val fileSize:Long,
    val recordStartTime:String,
    val recordDuration:String?,
    val fileId:String,
    val fileName:String,
    val groupNo:String,
    val sessionId:Int
):Parcelable
