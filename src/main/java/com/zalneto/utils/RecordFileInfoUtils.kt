/*
 * Builds a RecordFileInfo for a session from RecordFileManager: the name is the session id plus
 * the manager's file type, the duration comes from the file size, and the MD5 comes from streaming
 * the file. Each part is an empty string when the path is null, the file is missing or hashing
 * fails.
 */
package com.zalneto.utils

import com.zalneto.qhsdr.device.RecordFileManager
import java.io.File
import java.security.MessageDigest

object RecordFileInfoUtils {
    const val DEFAULT_BITRATE = 8000

    /**
     * 获取录音文件名称
     */
    fun getFileName(sessionId: Int): String {
        val fileManager = RecordFileManager
        if (fileManager.isFileExist(sessionId)) {
            return sessionId.toString() + fileManager.fileType
        }
        return ""
    }

    /**
     * 获取录音文件时长（单位秒）
     */
    fun getDurationText(sessionId: Int, bitrate: Int = DEFAULT_BITRATE): String {
        val path = getFilePath(sessionId) ?: return ""
        val file = File(path)
        if (!file.exists()) {
            return ""
        }
        // Integer division of the byte length truncates: 40000 bytes at the default 8000 gives
        // "5", and anything under 8000 bytes gives "0".
        val duration = file.length() / bitrate
        return duration.toString()
    }

    /**
     * 获取录音文件MD5
     */
    fun getFileMd5(sessionId: Int): String {
        val path = getFilePath(sessionId) ?: return ""
        return calculateFileMd5(path)
    }

    /**
     * 组装[RecordFileInfo]
     */
    fun getFileInfo(sessionId: Int): RecordFileInfo {
        return RecordFileInfo(
            getFileName(sessionId),
            getDurationText(sessionId),
            getFileMd5(sessionId)
        )
    }

    /**
     * 获取录音文件路径
     */
    fun getFilePath(sessionId: Int): String? {
        return RecordFileManager.getFilePath(sessionId)
    }

    private fun calculateFileMd5(filePath: String): String {
        return try {
            val file = File(filePath)
            if (!file.exists()) {
                return ""
            }

            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(8192)
            var read: Int
            file.inputStream().use {
                // Reads 8192-byte chunks until read returns -1 at end of stream, hashing only the
                // bytes actually read.
                while (it.read(buffer).also { len -> read = len } > 0) {
                    digest.update(buffer, 0, read)
                }
            }

            // Each digest byte becomes two lowercase hex digits, giving a 32-character string.
            digest.digest().joinToString("") { b -> "%02x".format(b) }
        } catch (e: Exception) {
            ""
        }
    }
}
