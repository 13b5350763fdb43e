package com.zalneto.utils

/**
 * 录音文件的信息
 */
data class RecordFileInfo(
    /**
     * 文件名
     */
    val name: String = "",
    /**
     * 录音时长，单位秒
     */
    val duration: String = "",
    /**
     * 文件md5
     */
    val md5: String = "",
)
