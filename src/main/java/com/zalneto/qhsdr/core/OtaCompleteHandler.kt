/*
 * Handles the device's OTA completion reply: on an OTACompleteResponse it cancels any write job,
 * reports the response, then has the agent close the firmware input stream.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.OTACompleteResponse
import java.io.FileInputStream

internal class OtaCompleteHandler(
    private val writeJob: OTAWriteJob?,
    private val completeCallback: (OTACompleteResponse) -> Unit,
    private val agent: BlueAgent,
    private val input: FileInputStream,
) : (Any) -> Unit {
    override fun invoke(data: Any) {
        // Replies of any other type are ignored.
        val response = data as? OTACompleteResponse
        if (response != null) {
            logD("OTA write success.....")
            writeJob?.cancel()
            completeCallback(response)
            agent.close(input)
        }
    }
}
