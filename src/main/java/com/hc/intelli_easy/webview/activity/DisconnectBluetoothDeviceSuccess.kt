/*
 * Stores a script that calls the named callback with code "0" in the shared disconnectBack
 * reference without evaluating it. It then clears the activity's stateBind flag.
 */
package com.hc.intelli_easy.webview.activity

import com.google.gson.Gson
import com.hc.intelli_easy.webview.bean.BackBleData
import kotlin.jvm.internal.Ref

internal class DisconnectBluetoothDeviceSuccess(
    private val disconnectBack: Ref.ObjectRef<String?>,
    private val callbackName: String?,
    private val activity: MyWebActivity
) : () -> Unit {
    override fun invoke() {
        val json = BackBleData("0")
        disconnectBack.element = "$callbackName('${Gson().toJson(json)}')"
        activity.stateBind = false
    }
}
