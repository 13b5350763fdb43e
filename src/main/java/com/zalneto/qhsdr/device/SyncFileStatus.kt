package com.zalneto.qhsdr.device

/**
 * 同步文件状态，用于显示同步进度
 * @property sessionId 同步会话id
 * @property status 同步状态
 * @property curLength 当前已同步的大小
 * @property total 文件总大小
 * @property errorCode 同步错误码
 * @property errorMsg 同步错误异常信息
 * @property taskList 待同步的文件任务列表
 */
data class SyncFileStatus(
    val sessionId: Int,
    val status: SyncStatus,
    val curLength: Long,
    val total: Long,
    val errorCode: Int = 0,
    val errorMsg: String = "",
    val taskList: List<SyncTask> = arrayListOf(),
)
