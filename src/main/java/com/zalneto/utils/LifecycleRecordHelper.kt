/*
 * Lifecycle observer that, when its owner is created, starts SmartVox with logging on and
 * subscribes to bind, connect and record state plus a raw data callback, passing each change to an
 * optional OnRecordHelperListener. The context and owner fields are lateinit and must be set
 * before the owner is created or destroyed, since onCreate reads context and onDestroy reads
 * owner. On destroy it disconnects the device, drops the listener and unregisters itself.
 */
package com.zalneto.utils

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.qihoo.smartvox.device.DeviceConnectState
import com.zalneto.qhsdr.device.DeviceBindManager
import com.zalneto.qhsdr.device.DeviceConnector
import com.zalneto.qhsdr.device.RecordDataCallback
import com.zalneto.qhsdr.device.RecordManager
import com.zalneto.qhsdr.device.SmartVox

class LifecycleRecordHelper :  DefaultLifecycleObserver{
    var listener: OnRecordHelperListener? = null
    lateinit var owner :LifecycleOwner
    lateinit var context:Context

    companion object{
        const val TAG = "LifecycleRecordHelper"
    }

    private fun observeStates(owner: LifecycleOwner){

        // The bind flag is re-read from RecordManagerUtils, not taken from the emitted state.
        DeviceBindManager.bindStateLiveData.observe(owner) { state ->
            Log.d(TAG,"getBindState: $state")
            listener?.onStateBind( RecordManagerUtils.isDeviceBound())
        }

        DeviceConnector.stateLiveData().observe(owner){ connectState ->
            Log.d(TAG,"getConnectState: $connectState");
            if (connectState == DeviceConnectState.CONNECTED) {
                listener?.onStateConnect(true)
            }else{
                listener?.onStateConnect(false)
            }
            // Reconnect with the stored serial number and token once the link is gone
            if (connectState == DeviceConnectState.NONE) {
                RecordManagerUtils.connectDeviceBySn(BleUtils.getSsn(),BleUtils.getToken())
            }
        }

        RecordManager.getRecordStateLiveData().observe(owner){ recordState ->
            Log.d(TAG,"getRecordState  state: ${recordState.state}")
            Log.d(TAG,"getRecordState  pauseResponse: ${recordState.pauseResponse}")
            Log.d(TAG,"getRecordState  startResponse: ${recordState.startResponse}")
            val fileSize = recordState.endResponse?.fileSize
            // Takes the first non-null session id in the order start, end, pause, resume; with
            // none the listener gets 0, and a pause carrying session 7 reports 7.
            val id = recordState.startResponse?.sessionId ?: recordState.endResponse?.sessionId ?: recordState.pauseResponse?.sessionId?: recordState.resumeResponse?.sessionId
            listener?.onStateRecord(recordState.state, id?:0,fileSize)
            // Only start and pause responses update the stored session id; end and resume leave it
            // unchanged.
            if ( recordState.startResponse !=null || recordState.pauseResponse !=null)
            {
                val sessionId = recordState.startResponse?.sessionId ?: recordState.pauseResponse?.sessionId
                RecordManagerUtils.setRecordSessionId(sessionId)
            }

        }


        RecordManagerUtils.setOnRecordingDataCallback(object : RecordDataCallback{
            override fun onRecordData(data: ByteArray) {
                Log.e("AAAAAAAAAAAAAA","onRecordData:注册成功")
                listener?.onRecordData(data)
            }
        })
    }



    override fun onCreate(owner: LifecycleOwner) {
        SmartVox.init(context)
        SmartVox.enableLog(true)

        observeStates(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        RecordManagerUtils.disconnectDevice()
        // Every callback above checks the listener for null, so after this they forward nothing.
        this.listener = null
        this.owner.lifecycle.removeObserver(this)
    }
}
