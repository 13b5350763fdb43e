/*
 * Caches the WifiInfo of a Wi-Fi network through a ConnectivityManager callback on API 31 and
 * later; the connector passes it into WifiConnectUtils and the pre-29 proxy.
 * registerNetworkCallback starts the updates, unregisterNetworkCallback stops them, and
 * getCurrentWifiInfo returns the last cached value.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

@SuppressLint("NewApi")
public class WifiInfoListener31 {
    private static final String TAG = "WifiInfoListener31";
    /**
     * Null until the first capabilities callback and after a failed cast. Below API 31 nothing is
     * registered, so it stays null.
     */
    private WifiInfo mCurrentWifiInfo31 = null;
    private ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            Log.d(TAG, "onCapabilitiesChanged network = " + network);
            if (networkCapabilities != null) {
                try {
                    // getTransportInfo returns a TransportInfo; if it is not a WifiInfo, the
                    // ClassCastException is caught and the cache is cleared. Null capabilities
                    // keep the previous value.
                    mCurrentWifiInfo31 = (WifiInfo) networkCapabilities.getTransportInfo();
                    Log.d(TAG, "onCapabilitiesChanged mCurrentWifiInfo31 = " + mCurrentWifiInfo31);
                } catch (Throwable e) {
                    Log.e(TAG, "onCapabilitiesChanged onCapabilitiesChanged", e);
                    mCurrentWifiInfo31 = null;
                }
            }
        }
    };

    public WifiInfo getCurrentWifiInfo() {
        return mCurrentWifiInfo31;
    }

    @SuppressLint("MissingPermission")
    public void registerNetworkCallback(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {

                NetworkRequest networkRequest = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .build();

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.registerNetworkCallback(networkRequest, mNetworkCallback);
            }
        } catch (Throwable e) {
            Log.e(TAG, "registerNetworkCallback", e);
        }
    }

    public void unregisterNetworkCallback(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);
            }
        } catch (Throwable e) {
            Log.e(TAG, "unregisterNetworkCallback", e);
        }
    }
}
