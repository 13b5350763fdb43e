/*
 * Computes MD5 digests as 32-character lowercase hex; the file and Uri variants open and close a
 * stream for the stream variant, and any failure yields an empty string.
 */
package com.zalneto.qhsdr.device.util

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest

object MD5Utils {

    private fun bytesToHex(bytes: ByteArray): String {
        // BigInteger drops leading zeros, so a digest whose first byte is 0x0F gives 31 digits and
        // is padded back to 32.
        var str = BigInteger(1, bytes).toString(16)
        while (str.length < 32) {
            str = "0$str"
        }
        return str
    }

    fun md5(input: String): String {
        // Blank input, including whitespace only, yields an empty string rather than a digest.
        if (input.isBlank()) {
            return ""
        }
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            val byteArray = input.toByteArray()
            bytesToHex(md5.digest(byteArray))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun md5(file: File): String {
        return try {
            FileInputStream(file).use {
                md5(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun md5(context: Context, uri: Uri): String {
        return try {
            // When the provider returns no stream, the result is an empty string.
            context.contentResolver.openInputStream(uri)?.use {
                md5(it)
            } ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Reads in 8 KB chunks until the end of the stream; the caller keeps ownership of the stream
     * and must close it.
     */
    fun md5(inputStream: InputStream): String {
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(8192)
            var len: Int
            do {
                len = inputStream.read(buffer)
                if (len > 0) {
                    md5.update(buffer, 0, len)
                }
            } while (len != -1)
            bytesToHex(md5.digest())
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
