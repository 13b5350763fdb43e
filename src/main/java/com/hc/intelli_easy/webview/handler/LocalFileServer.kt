/*
 * Serves local image files to the page over plain HTTP, on a loopback port the system picks.
 * getServerUrl calls touch first, so a socket exists when the URL is built. A socket closed for
 * idleness is replaced on the next touch, possibly on a different port. Each connection gets its
 * own daemon thread. Only the request line is read, and the answer is a 200 with the file or an
 * empty 404, after which the connection is closed.
 */
package com.hc.intelli_easy.webview.handler

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLConnection
import java.net.URLDecoder
import kotlin.concurrent.thread

/**
 * 本地文件服务：H5 以 `getServerUrl()?path=<绝对路径>` 读取本地挑选的图片。
 * touch() 启动服务（未运行时）并刷新空闲计时，空闲超过 IDLE_MS 后自动关闭。
 */
object LocalFileServer {
    private const val IDLE_MS = 5 * 60 * 1000L
    private var server: ServerSocket? = null
    @Volatile private var lastTouch = 0L

    @Synchronized
    fun touch() {
        // The clock is reset before the open check, so a call on a running server still postpones
        // shutdown.
        lastTouch = System.currentTimeMillis()
        if (server?.isClosed == false) return
        val socket = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
        server = socket
        thread(isDaemon = true, name = "LocalFileServer") { serve(socket) }
        // Polls once a second and closes the socket after more than IDLE_MS (five minutes) without
        // a touch. The closed socket then makes accept in serve throw, which ends serve's loop.
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                Thread.sleep(1000)
                if (System.currentTimeMillis() - lastTouch > IDLE_MS) socket.close()
            }
        }
    }

    fun getServerUrl(): String {
        touch()
        return "http://127.0.0.1:${server!!.localPort}/file"
    }

    private fun serve(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = try { socket.accept() } catch (e: Exception) { return }
            thread(isDaemon = true) {
                client.use { c ->
                    val target = c.getInputStream().bufferedReader().readLine()?.split(" ")?.getOrNull(1).orEmpty()
                    val path = target.substringAfter("path=", "").substringBefore('&')
                    val file = File(URLDecoder.decode(path, "UTF-8")).canonicalFile
                    val out = c.getOutputStream()
                    val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
                    // Returns 404 when the query had no path, when the file is missing or is a
                    // directory, or when its name maps to no image type.
                    if (path.isEmpty() || !file.isFile || !type.startsWith("image/")) {
                        out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                    } else {
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: $type\r\nContent-Length: ${file.length()}\r\n" +
                            "Access-Control-Allow-Origin: *\r\nConnection: close\r\n\r\n").toByteArray())
                        file.inputStream().use { it.copyTo(out) }
                    }
                    out.flush()
                }
            }
        }
    }
}
