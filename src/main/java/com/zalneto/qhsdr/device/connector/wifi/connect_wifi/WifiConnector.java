/*
 * Drives one Wi-Fi connection attempt at a time and reports its outcome to an IWifiConnectResult.
 * connectWifi checks the SSID, the location switch and the Wi-Fi switch. If the phone is already
 * on the target SSID, it requests that network through ConnectivityManager; otherwise it hands the
 * join to an SDK-specific proxy and starts a WifiConnectMonitor to watch for password errors.
 * bindProcessToWifi only binds the process to a Wi-Fi network. Network callbacks and delayed
 * checks lead into onConnected and onConnectResult. onConnectResult posts to the main thread,
 * delivers the result and then calls release, which clears the callback, so later results are
 * dropped. The static connectivityManager is shared by every instance and is overwritten by each
 * constructor.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.wifiConnectProxy.AbsWifiConnectProxy;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.wifiConnectProxy.WifiConnectProxyAfter29;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.wifiConnectProxy.WifiConnectProxyBefore29;
import com.zalneto.qhsdr.device.util.LoggerKt;

public class WifiConnector {
    private final static String TAG = "WifiConnector";
    private IWifiConnectResult mWifiConnectCallback;
    /**
     * The ConnectivityManager.NetworkCallback last registered by requestNetWork or
     * requestNetWorkOnlyBind, or null. It is typed Object and cast at each use, and only one
     * callback is tracked at a time.
     */
    private Object mNetWorkCallback;

    private Context mContext;
    private WifiConnectMonitor mWifiConnectMonitor;
    private WifiInfoListener31 mWifiInfoListener31;
    private AbsWifiConnectProxy mWifiConnectProxy;
    private String mSsidNeedConnect;//需要连接的帐号
    // 为true时onConnected()直接返回true
    private boolean isCancel = false;
    /**
     * Elapsed-realtime milliseconds from startConnectTime to the first onConnected call after a
     * reset; 0 means it has not been measured yet.
     */
    private long connectWifiDuration = 0;
    /**
     * Time from that first onConnected call to the call that finds an assigned IP;
     * startGetGatewayTime marks where it starts.
     */
    private long getGatewayDuration = 0;
    private long startGetGatewayTime = 0;
    private long startConnectTime = 0;
    /**
     * Set once success has been posted, so repeated onConnected calls, from the delayed check and
     * from the network callback, report success only once per connectWifi.
     */
    private boolean hasConnected = false;
    /**
     * Static, so each constructor replaces the instance used by all connectors, including the
     * static clearProcessBindNetWork.
     */
    private static ConnectivityManager connectivityManager = null;

    public WifiConnector(Context context, WifiInfoListener31 wifiInfoListener31) {
        mContext = context;
        mWifiInfoListener31 = wifiInfoListener31;

        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void calculateConnectWifiDurationIfNeed() {
        // Measures only once and only after a start time exists; unlike onConnected, it does not
        // start the gateway timer.
        if (connectWifiDuration <= 0 && startConnectTime > 0) {
            connectWifiDuration = SystemClock.elapsedRealtime() - startConnectTime;
        }
    }

    /**
     * Returns true on every call, so the network-callback branches guarded by it are always taken.
     */
    public static boolean isSupportNetworkCallback() {
        return true;
    }

    private boolean checkLocationPermission() {
        return true;
    }

    private boolean checkGpsSwitcher() {
        // The location switch is checked only from API 23; older versions always pass this check.
        if (Build.VERSION.SDK_INT >= 23) {
            return WifiConnectUtils.isGpsSwitchOn(mContext);
        }
        return true;
    }

    private boolean checkWifiSwitcher() {
        return WifiConnectUtils.isWifiEnabled(mContext);
    }

    private boolean isNeedConnectWifiForceManually() {
        return false;
    }

    public void setWifiConnectCallback(IWifiConnectResult callback) {
        mWifiConnectCallback = callback;
    }

    public String getIP(int ip) {
        //&0xff取出每个字节，防止出现负数
        String mobileIP = (ip & 0xff) + ".";
        mobileIP += ((ip >> 8 & 0xff) + ".");
        mobileIP += ((ip >> 16 & 0xff) + ".");
        mobileIP += (ip >> 24 & 0xff);
        return mobileIP;
    }

    private boolean startConnectWifi(String password, String authType) {
        // Picks the pre-29 proxy or the 29+ proxy by SDK level, passing this connector to it, and
        // returns whether the proxy accepted the connect request.
        if (Build.VERSION.SDK_INT < 29) {
            mWifiConnectProxy = new WifiConnectProxyBefore29(mContext, this, mWifiInfoListener31);
        } else {
            mWifiConnectProxy = new WifiConnectProxyAfter29(mContext, this);
        }

        // Any earlier monitor is stopped before the proxy connects, and a new one starts only if
        // the proxy accepted, so a rejected attempt leaves no monitor running.
        stopMonitor();
        boolean boo = mWifiConnectProxy.connectWifi(mSsidNeedConnect, password, authType);
        if (boo) {
            startMonitor();
        }
        return boo;
    }

    private void startMonitor() {
        // Stops the previous monitor first, because mWifiConnectMonitor keeps only one reference
        // and a replaced monitor would otherwise keep running.
        stopMonitor();
        mWifiConnectMonitor = new WifiConnectMonitor(mContext, mWifiInfoListener31);
        mWifiConnectMonitor.setCallback(new WifiConnectMonitor.ICallback() {
            @Override
            public void onPasswordError(String ssid) {
                // Only a password error for the SSID being joined is reported; errors for other
                // SSIDs, or with an empty SSID, are ignored.
                if (!TextUtils.isEmpty(ssid) && ssid.equals(mSsidNeedConnect)) {
                    onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_PASSWORD_ERROR);
                }
            }
        });
        mWifiConnectMonitor.startMonitor(mSsidNeedConnect);
    }

    private void stopMonitor() {
        if (mWifiConnectMonitor != null) {
            mWifiConnectMonitor.stopMonitor();
        }
    }

    public void onConnectResult(int errorCode) {
        // Posts to the main looper, so the result and release run there whatever thread calls
        // this. The callback is read when the runnable runs, not when it is posted.
        // ERROR_CODE_CONNECT_SUCCESS goes to onSuccess and any other code goes to onError with
        // "connect failed". Because release then clears the callback, only the first result posted
        // reaches the caller unless setWifiConnectCallback is called again.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LoggerKt.logD(TAG, "onConnectResult errorCode = " + errorCode);
                if (mWifiConnectCallback != null) {
                    if (errorCode == WifiConnectErrorCode.ERROR_CODE_CONNECT_SUCCESS) {
                        mWifiConnectCallback.onSuccess();
                    } else {
                        mWifiConnectCallback.onError(errorCode, "connect failed");
                    }
                }
                release();
            }
        });
    }

    public boolean onConnected() {
        // A true return means the caller can stop trying: it is returned when success was already
        // reported, when the attempt was cancelled, or when success is reported now. False means
        // there is no usable Wi-Fi info or IP yet.
        LoggerKt.logD(TAG, "onConnected isCancel = " + isCancel + " hasConnected = " + hasConnected);
        if (hasConnected) {
            return true;
        }
        if (isCancel) {
            return true;
        }

        // 统计连接WIFI的耗时
        if (connectWifiDuration <= 0) {
            // Timed only on the first call after a reset; the same moment starts the gateway
            // timer, so calls that find no IP yet keep these first timestamps.
            connectWifiDuration = SystemClock.elapsedRealtime() - startConnectTime;
            startGetGatewayTime = SystemClock.elapsedRealtime();
        }

        WifiInfo wifiInfo = WifiConnectUtils.getWifiInfoForCurrent(mContext, mWifiInfoListener31);
        LoggerKt.logD(TAG, "onConnected wifiInfo = " + wifiInfo);
        if (wifiInfo == null) {
            return false;
        }

        String mobileIP = getIP(wifiInfo.getIpAddress());
        LoggerKt.logD(TAG, "onConnected mobileIP = " + mobileIP);
        if (mobileIP.equals("0.0.0.0")) {
            return false; //还没有分配到ip，视为未连接
        }

        getGatewayDuration = SystemClock.elapsedRealtime() - startGetGatewayTime;

        // The result is only posted here, so hasConnected is already true before the callback
        // runs, and any later call returns true early.
        onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_SUCCESS);
        hasConnected = true;
        return true;
    }

    public void cancel() {
        // isCancel is set first so delayed checks and onConnected return early from now on.
        isCancel = true;
        onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_CANCEL);
        // Unregisters the network callback, then removes the process network binding.
        disconnect();
        clearProcessBindNetWork();
        // The posted CANCEL result reads mWifiConnectCallback only when it runs. The callback is
        // therefore saved across release and restored; without this, the cancel would find null
        // and never reach the caller. The posted runnable then calls release again and clears it.
        IWifiConnectResult callback = mWifiConnectCallback;
        release();
        mWifiConnectCallback = callback;
    }

    private void onPasswordError() {
    }

    /**
     * 只绑定WLAN网络，2秒后若未取消则返回结果
     */
    public void bindProcessToWifi() {
        LoggerKt.logD(TAG, "bindProcessToWifi");

        startConnectTime = SystemClock.elapsedRealtime();
        connectWifiDuration = 0;
        getGatewayDuration = 0;

        // The pre-29 proxy builds the request with no SSID, password or auth type. A value of -1
        // means no timeout, because the timed overload is used only for positive values.
        mWifiConnectProxy = new WifiConnectProxyBefore29(mContext, this, mWifiInfoListener31);
        NetworkRequest networkRequest = mWifiConnectProxy.getNetworkRequest(null, null, null);
        requestNetWorkOnlyBind(networkRequest, -1);

        // new Handler() uses the calling thread's Looper, so this must be called on a thread that
        // has one. If onAvailable already delivered success, release has cleared the callback and
        // this timeout result is dropped; a cancel stops it outright.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "bindProcessToWifi postDelayed isCancel = " + isCancel);
                if (isCancel) {
                    return;
                }
                onConnectResult(WifiConnectErrorCode.ERROR_CODE_BIND_PROCESS_WIFI_TIMEOUT);
            }
        }, 2000);
    }

    public void connectWifi(String ssid, String password, String authType) {
        // Resets the per-attempt state before validation, so a new attempt is not blocked by an
        // earlier success or cancel.
        hasConnected = false;
        isCancel = false;
        startConnectTime = SystemClock.elapsedRealtime();
        connectWifiDuration = 0;
        getGatewayDuration = 0;
        // The checks run in order: SSID, location switch, permission, Wi-Fi switch. The first one
        // to fail posts its error code and returns, so the caller gets a single error.
        if (TextUtils.isEmpty(ssid)) {
            onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_SSID_INVALID);
            return;
        }

        if (!checkGpsSwitcher()) {
            onConnectResult(WifiConnectErrorCode.ERROR_CODE_COMMON_NEED_OPEN_LOCATION_SWITCHER);
            return;
        }

        if (!checkLocationPermission()) {
            onConnectResult(WifiConnectErrorCode.ERROR_CODE_COMMON_NEED_ALLOW_LOCATION_PERMISSION);
            return;
        }

        if (!checkWifiSwitcher()) {
            onConnectResult(WifiConnectErrorCode.ERROR_CODE_COMMON_NEED_OPEN_WIFI_SWITCHER);
            return;
        }

        mSsidNeedConnect = ssid;

        //手机当前连接的WIFI就是待连接的WIFI时,直接请求该网络,否则走下面的流程
        if (WifiConnectUtils.isCurrentConnectedAP(mContext, ssid, mWifiInfoListener31)) {
            // The phone is already on the target SSID, so no join is needed. The network is
            // requested with no timeout, and requestNetWork's onAvailable binds to it after
            // checking the SSID.
            mWifiConnectProxy = new WifiConnectProxyBefore29(mContext, this, mWifiInfoListener31);
            NetworkRequest networkRequest = mWifiConnectProxy.getNetworkRequest(ssid, password, authType);
            requestNetWork(networkRequest, ssid, -1);

            // 2秒后检查连接结果
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "isCurrentConnectedAP postDelayed getHasConnected = " + hasConnected + " isCancel = " + isCancel);

                    onConnected();
                }
            }, 2000);
        } else {
            if (isNeedConnectWifiForceManually()) {
                onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_NEED_FORCE_MANUALLY);
                return;
            }

            //获取加密方式
            int authorType = WifiConnectUtils.isEncrypted(mContext, mSsidNeedConnect);
            // 需要密码但没有提供密码
            if (authorType == 1 && TextUtils.isEmpty(password)) {
                onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_PASSWORD_ERROR);
                return;
            }
            startConnectWifi(authorType == 0 ? null : password, authType);
        }
    }

    public void disconnect() {
        // Only unregisters the network callback; the process stays bound until
        // clearProcessBindNetWork is called.
        unregisterNetworkCallback();
    }

    public static void clearProcessBindNetWork() {
        LoggerKt.logD(TAG, "clearProcessBindNetWork");
        try {
            if (isSupportNetworkCallback()) {
                // Returns without action if no connector has been constructed, since the manager
                // comes only from a constructor.
                if (connectivityManager == null) {
                    return;
                }
                // API 23+ uses bindProcessToNetwork and older versions use the static
                // setProcessDefaultNetwork; passing null removes the process binding.
                if (Build.VERSION.SDK_INT >= 23) {
                    connectivityManager.bindProcessToNetwork(null);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "clearProcessBindNetWork", e);
        }
    }

    public void release() {
        // Does not unregister the network callback or clear the process binding; cancel does those
        // separately through disconnect and clearProcessBindNetWork.
        this.mSsidNeedConnect = null;
        if (mWifiConnectProxy != null) {
            mWifiConnectProxy.cancel();
        }
        stopMonitor();
        mWifiConnectCallback = null;
    }

    public void unregisterNetworkCallback() {
        if (isSupportNetworkCallback()) {
            try {
                if ((mNetWorkCallback != null) && (connectivityManager != null)) {
                    connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) mNetWorkCallback);
                    // The field is cleared only after the unregister call returns without
                    // throwing, so later calls skip the unregister.
                    mNetWorkCallback = null;
                    LoggerKt.logD(TAG, "requestNetwork unregisterNetworkCallback");
                }
            } catch (Throwable e) {
                Log.e(TAG, "unregisterNetworkCallback" + e);
            }
        }
    }

    public boolean requestNetWorkOnlyBind(NetworkRequest networkRequest, int timeoutMs) {
        // Binds the process to the first network that matches the request, with no SSID check, and
        // reports success from onAvailable. Returns true once the request is issued, and also when
        // connectivityManager is null, in which case nothing is requested.
        LoggerKt.logD(TAG, "requestNetWorkOnlyBind networkRequest = " + networkRequest);
        if (networkRequest == null) {
            return false;
        }

        if (isSupportNetworkCallback()) {
            try {
                // The previous callback is unregistered first because only one reference is kept;
                // a replaced one would stay registered with nothing left to unregister it.
                unregisterNetworkCallback();

                mNetWorkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        LoggerKt.logD(TAG, "requestNetWorkOnlyBind onAvailable network = " + network + " mContext = " + mContext);
                        if (network == null) {
                            return;
                        }
                        if (mContext == null) {
                            return;
                        }
                        if (isSupportNetworkCallback()) {
                            try {
                                LoggerKt.logD(TAG, "requestNetWorkOnlyBind " + network);
                                if (connectivityManager != null) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        connectivityManager.bindProcessToNetwork(network);
                                    } else {
                                        ConnectivityManager.setProcessDefaultNetwork(network);
                                    }
                                    LoggerKt.logD(TAG, "requestNetWorkOnlyBind setProcessDefaultNetwork sucess");
                                }
                                // Success is posted even when connectivityManager is null and no
                                // binding was made.
                                onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_SUCCESS);
                            } catch (Throwable e) {
                                Log.e(TAG, "requestNetWorkOnlyBind", e);
                            }
                        }
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                        LoggerKt.logD(TAG, "requestNetWorkOnlyBind onCapabilitiesChanged");
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                        LoggerKt.logD(TAG, "requestNetWorkOnlyBind onLinkPropertiesChanged");
                    }

                    @Override
                    public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                        super.onBlockedStatusChanged(network, blocked);
                        LoggerKt.logD(TAG, "requestNetWorkOnlyBind onBlockedStatusChanged blocked = " + blocked);
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        LoggerKt.logD(TAG, "requestNetWorkOnlyBind onLosing");
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        LoggerKt.logD(TAG, "requestNetWorkOnlyBind onLost network = " + network);
                        // Losing the network only removes the process binding; no result is
                        // reported and the callback stays registered.
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                clearProcessBindNetWork();
                            }
                        });
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        LoggerKt.logD(TAG, "requestNetWorkOnlyBind onUnavailable");
                    }
                };
                if (connectivityManager != null) {
                    // The timed overload exists only from API 26 and is used only for a positive
                    // timeout; with -1, the request waits until it is released.
                    if (Build.VERSION.SDK_INT >= 26 && timeoutMs > 0) {
                        connectivityManager.requestNetwork(networkRequest, (ConnectivityManager.NetworkCallback) mNetWorkCallback, timeoutMs);
                    } else {
                        connectivityManager.requestNetwork(networkRequest, (ConnectivityManager.NetworkCallback) mNetWorkCallback);
                    }
                }
                return true;
            } catch (SecurityException e) {
                Log.e(TAG, "requestNetWorkOnlyBind" + e);
                onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_SECURITY_PERMISSION_EXCEPTION);
                return false;
            } catch (Throwable e) {
                Log.e(TAG, "requestNetWorkOnlyBind", e);
                onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_UNKNOWN);
                return false;
            }
        }
        return false;
    }

    public boolean requestNetWork(NetworkRequest networkRequest, String ssid, int timeoutMs) {
        // Like requestNetWorkOnlyBind, but binds only when the available network's SSID matches
        // ssid, then hands off to onConnected. It also reports failure on loss or when the request
        // is unavailable.
        LoggerKt.logD(TAG, "requestNetWork networkRequest = " + networkRequest);
        if (networkRequest == null) {
            return false;
        }

        if (isSupportNetworkCallback()) {
            try {
                unregisterNetworkCallback();

                mNetWorkCallback = new ConnectivityManager.NetworkCallback() {
                    // Per-callback flag, set only after onConnected returns true; onLost reads it
                    // to decide whether to report a failure.
                    private boolean isConnected = false;

                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        LoggerKt.logD(TAG, "requestNetwork onAvailable network = " + network + " ssid = " + ssid + " mContext = " + mContext + " isConnected = " + isConnected);
                        if (network == null) {
                            return;
                        }
                        if (mContext == null) {
                            return;
                        }
                        // Waits 500 ms on the main looper before checking that the current Wi-Fi
                        // is the target SSID; the process is bound only when it matches.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isSupportNetworkCallback()) {
                                    try {
                                        boolean isCurrentConnectedAP = WifiConnectUtils.isCurrentConnectedAP(mContext, ssid, mWifiInfoListener31);//用于获取SSID跟目标匹配
                                        LoggerKt.logD(TAG, "requestNetwork isCurrentConnectedAP=" + isCurrentConnectedAP);
                                        if (isCurrentConnectedAP) {
                                            LoggerKt.logD(TAG, "requestNetwork " + network.toString() + " ssid = " + ssid);
                                            if (connectivityManager != null) {
                                                if (Build.VERSION.SDK_INT >= 23) {
                                                    connectivityManager.bindProcessToNetwork(network);
                                                } else {
                                                    ConnectivityManager.setProcessDefaultNetwork(network);
                                                }
                                                LoggerKt.logD(TAG, "requestNetwork setProcessDefaultNetwork sucess");
                                            }
                                            // A false result, meaning no IP yet, leaves
                                            // isConnected false; this callback does not retry.
                                            boolean isConnectionSuccess = onConnected();
                                            if (isConnectionSuccess) {
                                                isConnected = true;
                                                LoggerKt.logD(TAG, "requestNetwork onConnected()");
                                            }
                                        }
                                    } catch (Throwable e) {
                                        Log.e(TAG, "bindProcessToNetwork", e);
                                    }
                                }
                            }
                        }, 500);
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                        LoggerKt.logD(TAG, "requestNetwork onCapabilitiesChanged");
                    }

                    @Override
                    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                        super.onLinkPropertiesChanged(network, linkProperties);
                        LoggerKt.logD(TAG, "requestNetwork onLinkPropertiesChanged");
                    }

                    @Override
                    public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                        super.onBlockedStatusChanged(network, blocked);
                        LoggerKt.logD(TAG, "requestNetwork onBlockedStatusChanged blocked = " + blocked);
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                        LoggerKt.logD(TAG, "requestNetwork onLosing");
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        LoggerKt.logD(TAG, "requestNetwork onLost network = " + network);
                        // After 500 ms, on API 29+ the loss is reported as an unknown failure
                        // unless this callback had connected. On every version it then unregisters
                        // itself and removes the process binding.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= 29) {
                                    LoggerKt.logD(TAG, "requestNetwork onLost postDelayed isConnected = " + isConnected);
                                    if (!isConnected) {
                                        onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_UNKNOWN);
                                    }
                                }
                                unregisterNetworkCallback();
                                clearProcessBindNetWork();
                            }
                        }, 500);
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        LoggerKt.logD(TAG, "requestNetwork onUnavailable");
                        // Skipped when the monitor's checkPasswordError returns true; otherwise
                        // the unavailable request is reported as a cancel.
                        if (mWifiConnectMonitor != null && mWifiConnectMonitor.checkPasswordError()) {
                            return;
                        }
                        onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_CANCEL);
                    }
                };

                if (connectivityManager != null) {
                    // Same timeout rule as in requestNetWorkOnlyBind: callers passing -1 get no
                    // timeout.
                    if (Build.VERSION.SDK_INT >= 26 && timeoutMs > 0) {
                        connectivityManager.requestNetwork(networkRequest, (ConnectivityManager.NetworkCallback) mNetWorkCallback, timeoutMs);
                    } else {
                        connectivityManager.requestNetwork(networkRequest, (ConnectivityManager.NetworkCallback) mNetWorkCallback);
                    }
                }
                return true;
            } catch (SecurityException e) {
                Log.e(TAG, "requestNetwork" + e);
                onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_SECURITY_PERMISSION_EXCEPTION);
                return false;
            } catch (Throwable e) {
                Log.e(TAG, "requestNetwork", e);
                onConnectResult(WifiConnectErrorCode.ERROR_CODE_CONNECT_FAILED_UNKNOWN);
                return false;
            }
        }
        return false;
    }
}
