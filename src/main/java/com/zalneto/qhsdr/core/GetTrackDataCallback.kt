/*
 * Casts incoming data to TrackingDataResponse and passes the result to completeCallback, so a
 * failed cast returns without calling it.
 */
package com.zalneto.qhsdr.core

import com.zalneto.qhsdr.model.response.TrackingDataResponse

class GetTrackDataCallback(
    private val completeCallback: (TrackingDataResponse) -> Unit
) : ((Any) -> Unit) {
    override fun invoke(data: Any) {
        val result = data as? TrackingDataResponse ?: return
        completeCallback(result)
    }
}
