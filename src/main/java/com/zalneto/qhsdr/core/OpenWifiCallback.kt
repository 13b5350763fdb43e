/*
 * Delivers a WifiOpenResponse to its handler and then removes the agent parser's listener keyed by
 * the WIFI_OPEN command value.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.constant.CommandType
import com.zalneto.qhsdr.model.response.WifiOpenResponse

class OpenWifiCallback(
    private val callback: (WifiOpenResponse) -> Unit,
    private val agent: BlueAgent,
) : ((Any) -> Unit) {
    override fun invoke(response: Any) {

        if (response is WifiOpenResponse) {
            callback(response)
        }
        // Runs for every response, matching or not, so removal never depends on the type check.
        agent.parseBlueData.removeVoiceListener(CommandType.WIFI_OPEN.value.toString())
    }
}
