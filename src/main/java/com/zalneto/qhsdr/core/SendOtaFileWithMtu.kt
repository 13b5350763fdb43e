/*
 * Streams the requested range of a firmware file through the agent's no-response write, in chunks
 * sized from the MTU. Each chunk gets up to 10 write attempts. The loop stops as soon as
 * agent.lastOtaId differs from curTaskId. Progress is reported only at the start.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.OTANotificationResponse
import com.zalneto.qhsdr.model.response.OTARequestResponse
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref
import kotlin.math.min

//按 mtu 计算分包长度发送 OTA 文件
internal fun sendOtaFileWithMtu(
    file: File,
    failureCallback: (OTANotificationResponse) -> Unit,
    response: Any,
    progressCallback: (Int, Int) -> Unit,
    fileSize: Int,
    mtu: Int,
    curTaskId: Long,
    agent: BlueAgent,
    reTryCount: Ref.IntRef
) {
    try {
        FileInputStream(file).use { input ->
            var offset = (response as OTARequestResponse).start
            progressCallback.invoke(offset, fileSize)
            val end = if (response.end == 0) {
                fileSize
            } else {
                response.end
            }
            input.skip(offset.toLong())

            // Chunk size is the MTU less 17 bytes, e.g. mtu 247 gives 230.
            val logicPackageLen = mtu - 7 - 10
            val readBuf = ByteArray(logicPackageLen)
            var bytesRead = input.read(readBuf)
            while (bytesRead > 0 && offset < end) {
                // Caps the last chunk at the range end, e.g. offset 900 and end 1000 give realLen
                // 100 and a 100-byte copy.
                val realLen = min(end - offset, logicPackageLen)
                val dataLen = if (bytesRead <= realLen && bytesRead == logicPackageLen) {
                    readBuf
                } else {
                    readBuf.copyOf(realLen)
                }
                if (curTaskId != agent.lastOtaId.get()) {
                    break
                }
                for (i in 0..9) {
                    logD("requestOta offset=$offset realLen=$realLen dataLen=${dataLen.size} bytesRead=$bytesRead")
                    val ret = agent.noResponseWriteDataCallback?.invoke(
                        agent.writeBlueData.otaDataCmd(
                            offset,
                            dataLen
                        )
                    )

                    if (curTaskId != agent.lastOtaId.get()) {
                        break
                    }
                    // A result of 1 retries the same chunk after 12 ms; any other result, null
                    // included, waits 20 ms and moves on, and after ten results of 1 it moves on
                    // too.
                    if (ret == 1) {
                        Thread.sleep(12)
                    } else {
                        Thread.sleep(20)
                        break
                    }
                }
                if (curTaskId != agent.lastOtaId.get()) {
                    break
                }

                // The counter is shared with the caller and cleared after every chunk.
                reTryCount.element = 0
                offset += bytesRead

                bytesRead = input.read(readBuf)
            }
        }
    } catch (e: Exception) {
        failureCallback.invoke(OTANotificationResponse(status = 1))
    }
}
