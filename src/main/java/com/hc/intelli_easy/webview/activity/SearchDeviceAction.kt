/*
 * When invoked, starts the activity's device scanner and returns nothing of its own.
 */
package com.hc.intelli_easy.webview.activity

internal class SearchDeviceAction(
    private val activity: MyWebActivity
) : () -> Unit {

    override fun invoke() {
        activity.deviceScanner.startScanning()
    }
}
