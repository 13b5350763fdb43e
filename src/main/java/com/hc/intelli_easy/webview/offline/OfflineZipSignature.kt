/*
 * Signs an offline zip in two steps. It takes the lowercase hex MD5 of the file bytes, appends a
 * salt whose suffix depends on the build being debuggable, and hashes that string with MD5 again.
 * verify recomputes this value and compares it with the expected one.
 */
package com.hc.intelli_easy.webview.offline

import android.content.pm.ApplicationInfo
import android.util.Log
import com.hc.intelli_easy.init.GlobalContext
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object OfflineZipSignature {

    private const val SALT_PREFIX = "YOUR_SALT_PREFIX_"

    private fun md5FileHexLowercase(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val n = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                digest.update(buffer, 0, n)
            }
        }
        // A negative byte such as -1 formats as "ff", so the 16 digest bytes always give 32 hex
        // characters.
        return digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * @param file 离线 zip 文件
     */
    fun computeSignForFile(file: File): String {
        val fileMd5 = md5FileHexLowercase(file)
        val saltWithEnv = SALT_PREFIX + envSuffix()
        val digest = MessageDigest.getInstance("MD5")
        digest.update((fileMd5 + saltWithEnv).toByteArray(Charsets.UTF_8))
        val sign = digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        Log.d(
            "OfflineZipSignature",
            "sign computed file=${file.absolutePath} fileMd5=$fileMd5 sign=$sign"
        )
        return sign
    }

    fun envSuffix(): String {
        val appInfo = GlobalContext.getContext().applicationInfo
        // Debuggable builds get "test" and others get "prod", so the same zip produces a different
        // sign per build type.
        val isDebuggable = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return if (isDebuggable) "test" else "prod"
    }

    fun verify(file: File, expectedSign: String?): Boolean {
        // A null or blank expected sign fails without hashing the file.
        if (expectedSign.isNullOrBlank()) return false
        val computed = computeSignForFile(file)
        // Both sides are lowercased, so an uppercase hex expected value still matches. isEqual
        // compares the full byte arrays rather than stopping at the first differing byte.
        return MessageDigest.isEqual(
            expectedSign.lowercase().toByteArray(Charsets.UTF_8),
            computed.lowercase().toByteArray(Charsets.UTF_8)
        )
    }
}
