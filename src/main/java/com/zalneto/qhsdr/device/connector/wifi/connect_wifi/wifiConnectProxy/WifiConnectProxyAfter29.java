/*
 * Connects to an access point by building a NetworkRequest and passing it to
 * WifiConnector.requestNetWork with a 50000 ms limit. The request asks for a Wi-Fi transport
 * without the internet capability. On API 29 and later it is pinned by a WifiNetworkSpecifier to
 * the SSID, plus an optional BSSID and WPA2 passphrase. The boolean from the connector is returned
 * unchanged, and cancel is overridden to do nothing, so isCancel stays false.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi.wifiConnectProxy;

import android.content.Context;
import android.net.MacAddress;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiConnector;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

public class WifiConnectProxyAfter29 extends AbsWifiConnectProxy {

    private static final String TAG = "WifiConnectProxyAfter29";


    public WifiConnectProxyAfter29(Context context, WifiConnector connector) {
        super(context, connector);
    }


    @Override
    public boolean connectWifi(String ssid, String pwd, String mac) {
        Log.d(TAG, "connectWifi ssid = " + ssid + " mac\uff1a" + mac);
        return connectP2pCameraAPAfter29(ssid, pwd, mac);
    }

    /**
     * 通过NetworkRequest连接摄像头AP，超时时间50秒
     */
    private boolean connectP2pCameraAPAfter29(String ssid, String pwd, String mac) {
        Log.d(TAG, "connectP2pCameraAP ssid = " + ssid + " mac" + mac);

        // The result is the connector's answer: true if the request succeeded within 50 s,
        // otherwise false.
        boolean status = requestNetWork(getNetworkRequest(ssid, pwd, mac), ssid, 50000);
        if (status) {
            return true;
        }

        return false;
    }

    @Override
    public NetworkRequest getNetworkRequest(String ssid, String pwd, String mac) {
        if (isSupportNetworkCallback()) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The builder's defaults include the internet capability. Without removing it, an
            // access point that has no upstream internet would not satisfy the request.
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);

            builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            builder.removeTransportType(NetworkCapabilities.TRANSPORT_BLUETOOTH);
            builder.removeTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            builder.removeTransportType(NetworkCapabilities.TRANSPORT_VPN);

            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // Below API 29 no specifier is set, so the request matches any Wi-Fi network without
            // internet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                WifiNetworkSpecifier.Builder wifiSpecifierBuilder = WifiSpecifierBuilderFactory.newSpecifierBuilder();
                //ssid不传双引号
                wifiSpecifierBuilder.setSsid(ssid);
                wifiSpecifierBuilder.setIsHiddenSsid(false);
                try {
                    if (!TextUtils.isEmpty(mac)) {
                        // A malformed MAC makes fromString throw IllegalArgumentException. It is
                        // caught below, and the request then matches on SSID alone.
                        MacAddress macAddress = MacAddress.fromString(mac);
                        Log.d(TAG, "getNetworkRequest ssid = " + ssid + " mac = " + mac + " macAddress = " + macAddress);
                        wifiSpecifierBuilder.setBssid(macAddress);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "getNetworkRequest catch ", e);
                }

                // With a null or empty password no passphrase is set, which leaves the specifier
                // describing an open network.
                if (!TextUtils.isEmpty(pwd)) {
                    wifiSpecifierBuilder.setWpa2Passphrase(pwd);
                }

                WifiNetworkSpecifier mWifiNetworkSpecifier = wifiSpecifierBuilder.build();
                builder.setNetworkSpecifier(mWifiNetworkSpecifier);
            }
            return builder.build();

        }

        return null;
    }

    /**
     * This empty override replaces the base behaviour, so isCancel is never set for this proxy.
     */
    @Override
    public void cancel() {

    }
}
