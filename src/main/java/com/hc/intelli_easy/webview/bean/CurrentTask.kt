/*
 * Parcelable record of a task's session id, size, start time, file name, duration and md5, all
 * kept as strings, so size and duration are text rather than numbers.
 */
package com.hc.intelli_easy.webview.bean

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class CurrentTask(
    val sessionId: String,
    val fileSize: String, //文件大小
    val startTime: String, //开始时间
    val name: String, //文件名字
    val duration: String, //时长
    val md5: String
):Parcelable
