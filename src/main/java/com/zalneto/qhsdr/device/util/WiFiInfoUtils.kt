/*
 * Reports the SSID, BSSID and RSSI of the current Wi-Fi connection to a callback.
 * getCurrentWiFiInfo chooses the route by API level. Below Q it reads WifiManager.connectionInfo
 * and calls back at once, on the caller's thread. From Q it first looks for a WifiInfo on the
 * active network and, failing that, issues a Wi-Fi network request whose result is posted to the
 * main looper. Every route that delivers a result goes through parseWifiInfo, so callers always
 * get the same WiFiData shape, whether it arrives synchronously or later.
 */
package com.zalneto.qhsdr.device.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi

/**
 * 获取当前连接的Wi-Fi信息（SSID、BSSID、RSSI），安卓10及以上通过ConnectivityManager获取
 */
object WiFiInfoUtils {
    /**
     * Milliseconds passed to requestNetwork; if no matching Wi-Fi network appears in that time,
     * onUnavailable falls back to WifiManager.
     */
    private const val WIFI_REQUEST_TIMEOUT_MS = 5000
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun getWiFiInfoViaConnectivityManager(context: Context, callback: (WiFiData) -> Unit) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        // Fast path: when the active network already uses Wi-Fi transport and exposes a WifiInfo
        // as transportInfo, the callback fires synchronously and no network request is made.
        if (activeNetwork != null) {
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                val wifiInfo = capabilities.transportInfo as? WifiInfo
                if (wifiInfo != null) {
                    callback(parseWifiInfo(wifiInfo))
                    return
                }
            }
        }
        val networkRequest = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    val wifiInfo = capabilities.transportInfo as? WifiInfo
                    if (wifiInfo != null) {
                        // The result is posted to the main thread, but the unregister below runs
                        // immediately, so later availability events for other networks do not
                        // report a second time.
                        Handler(Looper.getMainLooper()).post {
                            callback(parseWifiInfo(wifiInfo))
                        }
                        connectivityManager.unregisterNetworkCallback(this)
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                connectivityManager.unregisterNetworkCallback(this)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                Handler(Looper.getMainLooper()).post {
                    // On timeout, this reads whatever WifiManager still reports, which may be an
                    // empty default WiFiData.
                    callback(getWiFiInfoViaWifiManager(context))
                }
                connectivityManager.unregisterNetworkCallback(this)
            }
        }
        // A request, unlike a registered listener, ends in onUnavailable when no Wi-Fi network
        // comes within the timeout.
        connectivityManager.requestNetwork(networkRequest, networkCallback, WIFI_REQUEST_TIMEOUT_MS)
    }

    private fun getWiFiInfoViaWifiManager(context: Context): WiFiData {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A null connectionInfo yields a default WiFiData instead of null, so callers never
        // receive null.
        val wifiInfo = wifiManager.connectionInfo ?: return WiFiData()
        return parseWifiInfo(wifiInfo)
    }

    private fun parseWifiInfo(wifiInfo: WifiInfo): WiFiData {
        var ssid = wifiInfo.ssid ?: ""
        // The platform wraps UTF-8 SSIDs in double quotes, so "\"Home\"" becomes Home; names
        // without quotes pass through unchanged.
        if (ssid.isNotBlank() && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length - 1)
        }
        // A missing BSSID becomes an empty string, and RSSI is copied exactly as the platform
        // reports it.
        val bssid = wifiInfo.bssid ?: ""
        val rssi = wifiInfo.rssi
        return WiFiData(ssid, bssid, rssi)
    }

    fun getCurrentWiFiInfo(context: Context, callback: (WiFiData) -> Unit) {
        // NetworkCapabilities.transportInfo, which the first branch depends on, is only available
        // from Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWiFiInfoViaConnectivityManager(context, callback)
        } else {
            callback(getWiFiInfoViaWifiManager(context))
        }
    }
}
