/*
 * Pairs a presenter that loads hardware devices with a view that receives either the device list
 * or an error message.
 */
package com.hc.intelli_easy.webview.fragment.hardware

import com.hc.commonlibrary.base.IView
import com.hc.intelli_easy.webview.bean.HardwareDevice

interface HardwareContract {
    interface Presenter {
        fun loadDevices()
    }

    interface View : IView {
        fun onDevicesLoaded(devices: List<HardwareDevice>)
        fun onLoadError(message: String)
    }
}
