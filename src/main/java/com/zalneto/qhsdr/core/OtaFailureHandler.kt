/*
 * Handles OTA notifications: a non-zero status goes to the failure callback and the agent closes
 * the firmware stream, while status 0 and other reply types are ignored.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.OTANotificationResponse
import java.io.FileInputStream

internal class OtaFailureHandler(
    private val failureCallback: (OTANotificationResponse) -> Unit,
    private val agent: BlueAgent,
    private val input: FileInputStream,
) : (Any) -> Unit {
    override fun invoke(response: Any) {
        val status = response as? OTANotificationResponse
        if (status != null && status.status != 0) {
            failureCallback(status)
            agent.close(input)
        }
    }
}
