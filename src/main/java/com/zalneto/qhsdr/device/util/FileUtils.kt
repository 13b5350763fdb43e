/*
 * Copies the content behind a Uri into an app directory, returning the new path or null, and
 * provides an app-specific external folder for such files.
 */
package com.zalneto.qhsdr.device.util

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileUtils {
    /**
     * 拷贝 Uri 对应的文件到指定的目录下。
     *
     * @param context 上下文
     * @param destDir 目标目录
     * @return 目标文件的路径（如果成功），否则返回 null
     */
    fun copyFile(context: Context, uri: Uri, destDir: File, fileName: String): String? {
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null
        try {
            // When the provider yields no stream, the copy ends with null, and the finally block
            // still runs.
            inputStream = context.contentResolver.openInputStream(uri) ?: return null
            // 如果目标目录不存在就创建
            if (!destDir.exists()) {
                destDir.mkdirs()
            }
            val outputFile = File(destDir, fileName)
            // An existing file with the same name is truncated and overwritten.
            outputStream = FileOutputStream(outputFile)
            inputStream.copyTo(outputStream)
            return outputFile.absolutePath
        } catch (e: IOException) {
            Log.e("FileUtils", "Failed to copy file", e)
        } finally {
            try {
                outputStream?.close()
                inputStream?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun getAppExternalStorageDir(context: Context, dirName: String): File {
        // The folder sits under the app-specific Pictures directory and is created if it is
        // absent.
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), dirName)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
}
