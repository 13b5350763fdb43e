/*
 * Serves as the base for the Wi-Fi connect strategies. It stores the Context and the
 * WifiConnector. Subclasses build a NetworkRequest and connect, while result reporting and network
 * requests are forwarded to the WifiConnector. It also keeps a cancel flag and a flag for a failed
 * network removal that other code sets.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi.wifiConnectProxy;

import android.content.Context;
import android.net.NetworkRequest;

import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.WifiConnector;

public abstract class AbsWifiConnectProxy {
    protected Context mContext;
    /**
     * Set only by cancel and never reset here. Subclasses may override cancel without touching it.
     */
    protected boolean isCancel = false;//连接是否被取消
    private WifiConnector mWifiConnector;
    /**
     * Only stored and returned here; other code sets it through setRemoveNetWorkFailed.
     */
    private boolean isRemoveNetWorkFailed;//是否移除网络失败

    public AbsWifiConnectProxy(Context context, WifiConnector connector) {
        this.mContext = context;
        this.mWifiConnector = connector;
    }

    /**
     * Always returns true. getNetworkRequest in the subclass checks this before building the
     * request.
     */
    public static boolean isSupportNetworkCallback() {
        return true;
    }

    public abstract boolean connectWifi(String ssid, String pwd, String mac);

    public abstract NetworkRequest getNetworkRequest(String ssid, String pwd, String mac);

    public void cancel() {
        isCancel = true;
    }

    public void onConnectResult(int result) {
        mWifiConnector.onConnectResult(result);
    }

    public boolean onConnected() {
        return mWifiConnector.onConnected();
    }

    /**
     * The subclass passes 50000 here for a documented 50-second limit, so the value is taken in
     * milliseconds.
     */
    public boolean requestNetWork(NetworkRequest networkRequest, String ssid, int timeOut) {
        return mWifiConnector.requestNetWork(networkRequest, ssid, timeOut);
    }

    public boolean isRemoveNetWorkFailed() {
        return isRemoveNetWorkFailed;
    }

    public void setRemoveNetWorkFailed(boolean removeNetWorkFailed) {
        isRemoveNetWorkFailed = removeNetWorkFailed;
    }
}
