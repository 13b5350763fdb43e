/*
 * Runs onConnected when a network becomes available and the SSID that WifiManager reports at that
 * moment equals targetSsid.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.Network

class ConnectToWifiCallback(
    private val wifiManager: WifiManager,
    private val targetSsid: String,
    private val onConnected: (() -> Unit)?
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        val ssid = wifiManager.getWifiSsid(wifiManager.context)
        if (ssid == targetSsid) {
            onConnected?.invoke()
        }
    }
}
