package com.zalneto.qhsdr.device.connector.wifi.connect_wifi.wifiConnectProxy;

import android.annotation.SuppressLint;
import android.net.wifi.WifiNetworkSpecifier;

/**
 * Makes the specifier builder for WifiConnectProxyAfter29 (API 29 and later).
 */
@SuppressLint("NewApi")
public class WifiSpecifierBuilderFactory {
    public static WifiNetworkSpecifier.Builder newSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
