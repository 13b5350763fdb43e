/*
 * Builds, but does not evaluate, a script that calls the named callback with code "1". It stores
 * that script in disconnectBack, the reference shared with whoever reads it.
 */
package com.hc.intelli_easy.webview.activity

import android.util.Log
import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.BackBleData
import kotlin.jvm.internal.Ref

internal class DisconnectBluetoothDeviceResult(
    private val disconnectBack: Ref.ObjectRef<String?>,
    private val callbackName: String?
) : (Int) -> Unit {
    override fun invoke(result: Int) {
        Log.e("AAAAAAAAAAAAAA", "disconnectBluetoothDevice: $result")
        // Every result gives code "1". The result value is only logged.
        val json = BackBleData("1")
        val disconnectCallbackJs = Gson().toJson(json)
        disconnectBack.element = "$callbackName('$disconnectCallbackJs')"
    }
}
