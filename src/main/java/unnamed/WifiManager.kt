/*
 * Reads the current Wi-Fi SSID as a plain string, with the path chosen by API level. From Q upward
 * it first confirms through ConnectivityManager that the active network is Wi-Fi, and below Q it
 * asks the system Wi-Fi service directly. Both paths strip quotes and return an empty string when
 * a service, network or SSID is missing or an exception is thrown.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils

class WifiManager {
    /**
     * The callbacks read these through the WifiManager they hold, so both must be assigned before
     * any callback fires, or lateinit access throws.
     */
    internal lateinit var context: Context
    internal lateinit var connectivityManager: ConnectivityManager

    fun getWifiSsid(context: Context): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getSsidFromConnectivity(context)
        } else {
            return getSsidFromWifi(context)
        }
    }

    fun getSsidFromConnectivity(context: Context): String {
        return try {
            val cm = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            val network = cm?.activeNetwork ?: return ""
            val caps = cm.getNetworkCapabilities(network)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true) return ""

            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            wm?.connectionInfo?.ssid?.let { stripQuotes(it) } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @Suppress("DEPRECATION")
    fun getSsidFromWifi(context: Context): String {
        return try {
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? android.net.wifi.WifiManager
            wm?.connectionInfo?.ssid?.let { stripQuotes(it) } ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Removes every double quote, so "\"Home\"" becomes "Home", while null or empty input gives
     * "".
     */
    fun stripQuotes(ssid: String?): String =
        if (TextUtils.isEmpty(ssid)) "" else ssid!!.replace("\"", "")
}
