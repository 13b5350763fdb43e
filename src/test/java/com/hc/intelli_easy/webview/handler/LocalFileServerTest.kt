/*
 * Checks that LocalFileServer returns a file's bytes at its server URL when the absolute path is
 * passed, URL-encoded, in the path query parameter, and that a path naming no file fails.
 */
package com.hc.intelli_easy.webview.handler

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.net.URLEncoder

/** Locally picked images are handed to the page as LocalFileServer URLs that serve the file. */
class LocalFileServerTest {
    @Test
    fun servesTheFileNamedByPathAndNothingElse() {
        val file = File.createTempFile("pick", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)); deleteOnExit() }
        val base = LocalFileServer.getServerUrl()
        // The path is URL-encoded, so its slashes travel as %2F, as in the missing-file request
        // below.
        val url = "$base?path=${URLEncoder.encode(file.absolutePath, "UTF-8")}"
        assertEquals(listOf<Byte>(1, 2, 3), URL(url).readBytes().toList())
        // The missing path must fail with exactly FileNotFoundException, not some other exception
        // type.
        runCatching { URL("$base?path=%2Fno%2Fsuch").readBytes() }.let {
            assertEquals(FileNotFoundException::class.java, it.exceptionOrNull()?.javaClass)
        }
    }
}
