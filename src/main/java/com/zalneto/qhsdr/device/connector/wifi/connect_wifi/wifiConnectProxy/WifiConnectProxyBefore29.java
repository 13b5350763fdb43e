/*
 * connectWifi returns true when the device is already on the SSID, or when the system accepts the
 * add, enable and reconnect calls. Association itself completes later and is not awaited here. The
 * constructor only stores the listener used for the current-network check.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi.wifiConnectProxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiConnectUtils;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiConnector;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiInfoListener31;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

/**
 * Connects below API 29 by adding and enabling a WifiConfiguration through WifiManager. Its
 * NetworkRequest names only the Wi-Fi transport, so WifiConnector also uses it to bind to the
 * Wi-Fi network already joined.
 */
@SuppressWarnings("deprecation")
public class WifiConnectProxyBefore29 extends AbsWifiConnectProxy {

    private static final String TAG = "WifiConnectProxyBefore29";
    private final WifiInfoListener31 mWifiInfoListener31;

    public WifiConnectProxyBefore29(Context context, WifiConnector connector, WifiInfoListener31 wifiInfoListener31) {
        super(context, connector);
        this.mWifiInfoListener31 = wifiInfoListener31;
    }

    @SuppressLint("MissingPermission")
    @Override
    public boolean connectWifi(String ssid, String pwd, String mac) {
        // mac is only logged; the legacy configuration is matched by SSID alone.
        Log.d(TAG, "connectWifi ssid = " + ssid + " mac\uff1a" + mac);
        // The device is already associated with this SSID, so nothing is added and success is
        // reported.
        if (WifiConnectUtils.isCurrentConnectedAP(mContext, ssid, mWifiInfoListener31)) {
            return true;
        }
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and passphrase inside double quotes; for example, lab
        // becomes "lab".
        config.SSID = "\"" + ssid + "\"";
        // A null or empty password yields an open network with no key management.
        if (TextUtils.isEmpty(pwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
        }
        // addNetwork returns -1 when the configuration is refused. The inherited isCancel flag,
        // checked right after, stops a cancelled attempt before anything is enabled.
        int netId = wifiManager.addNetwork(config);
        if (netId == -1 || isCancel) {
            return false;
        }
        // Passing true to enableNetwork disables other saved networks, so the system associates
        // with this one. Success means both calls were accepted, not that the link is up.
        return wifiManager.enableNetwork(netId, true) && wifiManager.reconnect();
    }

    @Override
    public NetworkRequest getNetworkRequest(String ssid, String pwd, String mac) {
        if (isSupportNetworkCallback()) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The device's access point has no internet, so that capability is not required.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            return builder.build();
        }
        // When isSupportNetworkCallback is false, no request is built.
        return null;
    }
}
