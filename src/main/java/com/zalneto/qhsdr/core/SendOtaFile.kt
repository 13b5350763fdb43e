/*
 * Sends a firmware file chunk by chunk for the range an OTARequestResponse asks for, using
 * acknowledged writes. Each 84-byte chunk is retried with a growing wait until the write callback
 * returns 0. The retry counters live in Ref holders shared with the caller. Sending stops when
 * agent.lastOtaId no longer equals curTaskId, and the completion command goes out once offset
 * reaches end.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.OTANotificationResponse
import com.zalneto.qhsdr.model.response.OTARequestResponse
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref

//解析真正要从哪个偏移量发送
internal fun sendOtaFile(
    file: File,
    failureCallback: (OTANotificationResponse) -> Unit,
    response: Any,
    productCode: String,
    progressCallback: (Int, Int) -> Unit,
    fileSize: Int,
    curTaskId: Long,
    agent: BlueAgent,
    reTryCount: Ref.IntRef,
    reTryMore20Count: Ref.IntRef,
    isMore20: Ref.BooleanRef,
    uid: Int
) {
    try {
        FileInputStream(file).use { input ->
            var offset = (response as OTARequestResponse).start
            // For T241 progress is reported once at the start; other products report after each
            // chunk.
            if (productCode == "T241") {
                progressCallback.invoke(offset, fileSize)
            }
            // An end of 0 means the whole file, e.g. start 0, end 0 and size 5000 sends bytes 0 to
            // 4999.
            val end = if (response.end == 0) {
                fileSize
            } else {
                response.end
            }
            input.skip(offset.toLong())

            val logicPackageLen1 = 84
            val readBuf = ByteArray(logicPackageLen1)
            var bytesRead = input.read(readBuf)
            while (bytesRead > 0 && offset < end) {
                // Trims the final chunk to the range, e.g. offset 1000, end 1050 and 84 bytes read
                // gives 50.
                if (bytesRead > end - offset) {
                    bytesRead = end - offset
                }
                val dataLen = if (bytesRead == logicPackageLen1) {
                    readBuf
                } else {
                    readBuf.copyOf(bytesRead)
                }
                if (curTaskId != agent.lastOtaId.get()) {
                    break
                }
                // Resends the same frame while the write returns non-zero and this task is still
                // current.
                while (agent.writeDataCallback?.invoke(
                            agent.writeBlueData.buildDataFrame(
                                offset, payload = dataLen
                            )
                        ) != 0 && curTaskId == agent.lastOtaId.get() //true表示没成功
                ) {
                    reTryCount.element++
                    //写入失败逻辑
                    if (reTryCount.element > agent.maxRetryCount) {
                        failureCallback.invoke(OTANotificationResponse(status = 5))
                        logD("try max fail more reTry:" + reTryCount.element + " ,reTryMore20Count:" + reTryMore20Count.element)
                        //超过最大重试测试 就退出
                        return
                    }
                    val syncObj = Object()
                    synchronized(syncObj) {
                        try {
                            syncObj.notify()
                            // The wait grows with both counters, e.g. retry 3 with
                            // reTryMore20Count 1 waits 3*5+1*10 = 25 ms.
                            syncObj.wait((reTryCount.element * 5 + reTryMore20Count.element * 10).toLong())
                        } catch (e: InterruptedException) {
                            logD("sleep  InterruptedException fail more reTry:" + reTryCount.element + " ,reTryMore20Count:" + reTryMore20Count.element)
                        }
                        syncObj.notify()
                    }
                    // isMore20 is never cleared here, so reTryMore20Count rises at most once while
                    // the flag stays set.
                    if (reTryCount.element >= 20 && !isMore20.element) {
                        isMore20.element = true
                        reTryMore20Count.element++
                    }
                }
                // Retries are counted per chunk.
                reTryCount.element = 0
                offset += bytesRead
                bytesRead = input.read(readBuf)
                if (productCode != "T241") {
                    progressCallback.invoke(offset, fileSize)
                }
                if (offset >= end) {
                    agent.writeDataCallback?.invoke(agent.writeBlueData.otaCompleteCmd(uid, 0))
                }
            }
        }
    } catch (e: Exception) {
        failureCallback.invoke(OTANotificationResponse(status = 1))
    }
}
