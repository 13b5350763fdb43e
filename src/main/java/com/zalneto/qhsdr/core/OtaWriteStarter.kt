/*
 * Starts streaming a firmware file in the background once the device replies with an
 * OTARequestResponse. The coroutine reads 84-byte chunks from the requested start offset and
 * writes each through the agent's no-response channel until the write returns 0. It reports
 * progress after each chunk and sends the completion command after fileSize bytes. The job is
 * registered on writeJob, whose running state gates both the launch and each loop turn, and an IO
 * failure reports status 1 and closes the stream.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.OTANotificationResponse
import com.zalneto.qhsdr.model.response.OTARequestResponse
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class OtaWriteStarter(
    private val writeJob: OTAWriteJob?,
    private val input: FileInputStream,
    private val fileSize: Int,
    private val agent: BlueAgent,
    private val writeBlueData: WriteBlueData,
    private val progressCallback: (Int, Int) -> Unit,
    private val uid: Int,
    private val failureCallback: (OTANotificationResponse) -> Unit,
) : (Any) -> Unit {
    override fun invoke(data: Any) {
        val response = data as? OTARequestResponse
        // A second request while a job is running is ignored, and nothing starts when writeJob is
        // null.
        if (response != null && !(writeJob != null && writeJob.isRunning())) {
            if (writeJob != null) {
                // Started lazily so the job is passed to setJob before its body runs.
                CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
                    try {
                        var offset = response.start
                        input.skip(response.start.toLong())
                        val logicPackageLen1 = 84
                        val readBuf = ByteArray(logicPackageLen1)
                        var bytesRead = input.read(readBuf)
                        // Stops at end of stream, at fileSize, or once writeJob no longer reports
                        // running; response.end is not consulted here.
                        while (bytesRead > 0 && offset < fileSize && writeJob.isRunning()) {
                            try {
                                val dataLen = if (bytesRead == logicPackageLen1) {
                                    readBuf
                                } else {
                                    readBuf.copyOf(bytesRead)
                                }
                                // Any result other than 0 leaves offset and the buffer unchanged,
                                // so the same chunk is resent after 2 ms.
                                if (agent.noResponseWriteDataCallback?.invoke(
                                        writeBlueData.otaDataCmd(
                                            offset, dataLen
                                        )
                                    ) == 0) {
                                    offset += bytesRead
                                    bytesRead = input.read(readBuf)
                                    progressCallback.invoke(offset, fileSize)
                                    if (offset >= fileSize) {
                                        // Pauses 100 ms after the last chunk before sending the
                                        // completion command.
                                        Thread.sleep(100)
                                        agent.writeDataCallback?.invoke(writeBlueData.otaCompleteCmd(uid, 0))
                                    }
                                    Thread.sleep(4)
                                } else {
                                    Thread.sleep(2)
                                }
                            } catch (ee: Exception) {
                                ee.printStackTrace()
                                // Other exceptions only retry the current chunk, while IO errors
                                // escape to the outer catch.
                                if (ee is java.io.IOException) throw ee
                            }
                        }
                    } catch (e: Exception) {
                        failureCallback.invoke(OTANotificationResponse(status = 1))
                        agent.close(input)
                    }
                }.also { writeJob.setJob(it) }.start()
            }
        }
    }
}
