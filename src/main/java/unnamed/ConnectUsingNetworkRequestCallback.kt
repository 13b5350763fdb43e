/*
 * Binds the whole process to each network reported available, using WifiManager's
 * ConnectivityManager.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.Network

class ConnectUsingNetworkRequestCallback(
    private val wifiManager: WifiManager
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        wifiManager.connectivityManager.bindProcessToNetwork(network)
    }
}
