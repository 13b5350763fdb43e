/*
 * Streams each non-directory zip entry straight to a file under the destination directory. It
 * returns false on any read or write error, or as soon as an entry resolves outside that
 * directory.
 */
package com.hc.intelli_easy.webview.offline

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

object OfflineZipExtractor {
    fun unzipToDirectory(zipFile: File, destDir: File): Boolean {
        if (!zipFile.isFile) return false
        destDir.mkdirs()
        val root = destDir.canonicalFile
        // 读写过程中的任何异常均视为解压失败
        return try {
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile), 8 * 1024)).use { zis ->
                while (true) {
                    val entry = zis.nextEntry ?: break
                    // Directory entries are skipped, and parents are created per file, so empty
                    // directories are not reproduced.
                    if (!entry.isDirectory) {
                        val outFile = File(destDir, entry.name)
                        val canonical = outFile.canonicalFile
                        // 条目路径越出目标目录时拒绝解压
                        if (!canonical.path.startsWith(root.path + File.separator)) {
                            // Entries already written before this one stay on disk.
                            return false
                        }
                        outFile.parentFile?.mkdirs()
                        BufferedOutputStream(FileOutputStream(outFile)).use { output ->
                            zis.copyTo(output)
                        }
                    }
                    zis.closeEntry()
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
