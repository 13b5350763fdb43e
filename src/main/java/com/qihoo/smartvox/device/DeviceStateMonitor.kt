/*
 * Holds the device connection state in LiveData. Every change goes through postValue, so a change
 * may come from any thread but lands later. currentState can therefore lag a recent post, and it
 * falls back to NONE on null.
 */
package com.qihoo.smartvox.device

import androidx.lifecycle.MutableLiveData

class DeviceStateMonitor {
    val state = MutableLiveData(DeviceConnectState.NONE)
    val currentState: DeviceConnectState
        get() = state.value ?: DeviceConnectState.NONE

    fun reset() {
        postState(DeviceConnectState.NONE)
    }

    internal fun postState(scanState: DeviceConnectState) {
        state.postValue(scanState)
    }

    fun onHandShakeFailed() {
        postState(DeviceConnectState.HANDSHAKE_ERROR)
    }

    fun onHandShakeSuccess() {
        postState(DeviceConnectState.CONNECTED)
    }

}
