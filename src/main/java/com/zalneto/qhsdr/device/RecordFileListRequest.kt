/*
 * Asks the agent for the device's recording list and attaches the returned source to a
 * MediatorLiveData, so every value it emits becomes the live data's value. The list callback
 * releases the post-command lock and hands the response, with items re-sorted, to onSuccess.
 */
package com.zalneto.qhsdr.device

import androidx.lifecycle.MediatorLiveData
import com.zalneto.qhsdr.core.BlueAgent
import com.zalneto.qhsdr.device.util.logD
import com.zalneto.qhsdr.model.response.SessionListResponse

internal class RecordFileListRequest(
    private val liveData: MediatorLiveData<SessionListResponse>,
    private val onSuccess: (SessionListResponse) -> Unit
) : (BlueAgent) -> Unit {

    override fun invoke(agent: BlueAgent) {
        liveData.addSource(
            agent.getRecordingList(0) {
                SmartVox.unlockPostCmd()
                logD("requestRecordFileList $it")
                // Sorting replaces the item list on the response itself, so onSuccess gets
                // descending session ids, e.g. 2, 9, 5 becomes 9, 5, 2.
                it.item = it.item.sortedByDescending { it.sessionId }
                onSuccess(it)
            }) {
            liveData.value = it
        }
    }
}
