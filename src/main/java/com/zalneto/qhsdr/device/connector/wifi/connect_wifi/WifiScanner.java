/*
 * Runs a Wi-Fi scan and reports the networks that WifiConnectUtils.getAvailableWifiList selects
 * for mSsidPrefixList to an IWifiScanCallback. startWifiScan first checks that Wi-Fi is enabled
 * and then asks WifiManager to scan. If the request is accepted, it arms an optional timeout on
 * the main looper, registers a receiver for scan-result broadcasts, and optionally starts a Timer
 * that repeats the scan every mInterval ms. It then reports the current list at once, and each
 * later broadcast pushes a fresh list through onFound. If the request is refused, it reports the
 * cached list once instead. stopWifiScan drops the callback before it tears down the timeout, the
 * timer and the receiver, and setCallback and setTimeout only take effect if they are called
 * before startWifiScan.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiScanner {
    private static final String TAG = "WifiScanner";
    /**
     * Delay in milliseconds before the timeout runnable fires. Zero, the default, or a negative
     * value means no timeout.
     */
    private long mTimeout;
    private Context mContext;
    /**
     * Period in milliseconds between repeated scan requests. A value of zero or less means only
     * the first scan is made.
     */
    private long mInterval;
    private String[] mSsidPrefixList;
    private Activity mActivity;
    /**
     * Created lazily by getScanTimer and set back to null by stopLoopScan, because a cancelled
     * java.util.Timer cannot schedule new tasks and a later start needs a fresh one.
     */
    private Timer mScanTimer;
    private IWifiScanCallback mCallback;

    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread called
     * startWifiScan.
     */
    private Handler mHandlerUI = new Handler(Looper.getMainLooper());

    /**
     * Fires once after mTimeout and reports whatever list is current at that moment. It does not
     * unregister the receiver or stop the loop timer.
     */
    private Runnable mRunnableTimeOut = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mRunnableTimeOut run");
            List<ScanResult> availableWifiList = WifiConnectUtils.getAvailableWifiList(mContext, mSsidPrefixList);
            onTimeout(availableWifiList);
        }
    };


    public WifiScanner(Context context, Activity activity, String[] ssidPrefixList, long interval) {
        this.mContext = context;
        this.mActivity = activity;
        this.mSsidPrefixList = ssidPrefixList;
        this.mInterval = interval;
        Log.d(TAG, "WifiScanner mInterval = " + mInterval + " mSsidPrefixList = " + mSsidPrefixList);
    }

    private void startTimeOutIfNeed() {
        // Removes any pending timeout first, so a second start restarts the countdown instead of
        // leaving two timeouts queued.
        stopTimeOut();
        Log.d(TAG, "startTimeOutIfNeed mTimeout = " + mTimeout);
        // For example, setTimeout(30000) gives onTimeout about 30 s after a successful start,
        // while the default of 0 skips posting.
        if (mTimeout > 0L) {
            mHandlerUI.postDelayed(mRunnableTimeOut, mTimeout);
        }

    }

    private void stopTimeOut() {
        Log.d(TAG, "stopTimeOut");
        try {
            mHandlerUI.removeCallbacks(mRunnableTimeOut);
        } catch (Throwable e) {
            Log.e(TAG, "stopTimeOut", (Throwable) e);
        }
    }

    private void startMonitor() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // A registration failure is only logged, so the scan goes on without broadcast updates.
        try {
            mContext.registerReceiver(mScanBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            Log.e(TAG, "startMonitor", e);
        }
    }

    private void stopMonitor() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for instance when stopWifiScan follows a failed start. The catch absorbs
            // that case.
            mContext.unregisterReceiver(mScanBroadcastReceiver);
        } catch (Exception e) {
            Log.e(TAG, "stopMonitor" + e);
        }
    }

    /**
     * Registered without a Handler, so the platform delivers onReceive on the main thread. Each
     * scan-results broadcast re-reads the filtered list and reports it.
     */
    private BroadcastReceiver mScanBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            Log.d(TAG, "mScanBroadcastReceiver onReceive action = " + action);
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                onScanResult();
            }
        }
    };

    private Timer getScanTimer() {
        if (mScanTimer == null) {
            mScanTimer = new Timer();
        }
        return mScanTimer;
    }

    private void stopLoopScan() {
        if (mScanTimer != null) {
            mScanTimer.purge();
            mScanTimer.cancel();
            mScanTimer = null;
        }
    }

    /**
     * Returns true only when WifiManager accepted the request. It returns false when the service
     * is missing or anything is thrown. It is called both from the caller's thread and from the
     * Timer thread.
     */
    private boolean doStartWifiScan() {
        Log.d(TAG, "doStartWifiScan");
        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                return wifiManager.startScan();
            }
        } catch (Throwable e) {
            Log.e(TAG, "doStartWifiScan", e);
        }
        return false;
    }

    public void setCallback(IWifiScanCallback callback) {
        this.mCallback = callback;
    }

    public void setTimeout(long timeout) {
        this.mTimeout = timeout;
    }

    /**
     * On success the steps run in a fixed order: timeout, receiver, loop, an immediate report of
     * the current list, then onSuccess. The callback therefore receives onFound before onSuccess.
     */
    public void startWifiScan() {
        if (!checkWifiSwitcher()) {
            onError(WifiConnectErrorCode.ERROR_CODE_COMMON_NEED_OPEN_WIFI_SWITCHER);
            return;
        }
        boolean scanResult = doStartWifiScan();
        Log.d(TAG, "startWifiScan scanResult = " + scanResult);
        if (scanResult) {
            startTimeOutIfNeed();
            startMonitor();
            startLoopScanIfNeed();
            onScanResult();
            onSuccess();
        } else {
            // Falls back to the results already held by the system. A null list counts as an API
            // failure, but an empty list still counts as success.
            List<ScanResult> availableWifiList = WifiConnectUtils.getAvailableWifiList(mContext, mSsidPrefixList);
            if (availableWifiList == null) {
                onError(WifiConnectErrorCode.ERROR_CODE_SCAN_API_FAILED);
            } else {
                onFound(availableWifiList);
                onSuccess();
            }
        }
    }

    private void startLoopScanIfNeed() {
        if (mInterval > 0L) {
            // The first run comes after one interval and then runs repeat at that period, so an
            // interval of 5000 gives requests at 5 s, 10 s and so on. The results arrive through
            // the broadcast receiver, not from this task.
            getScanTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    doStartWifiScan();
                }
            }, mInterval,mInterval);
        }
    }

    private boolean checkWifiSwitcher() {
        return WifiConnectUtils.isWifiEnabled(mContext);
    }

    public void stopWifiScan() {
        Log.d(TAG, "stopWifiScan");
        // The callback is cleared first, so any broadcast or timeout still in flight reports
        // nothing.
        mCallback = null;
        stopTimeOut();
        stopLoopScan();
        stopMonitor();
    }


    private void onScanResult() {
        List<ScanResult> availableWifiList = WifiConnectUtils.getAvailableWifiList(mContext, mSsidPrefixList);
        onFound(availableWifiList);
    }

    private void onFound(List<ScanResult> availableWifiList) {
        Log.d(TAG, "onFound availableWifiList = " + availableWifiList);
        if (mCallback != null) {
            mCallback.onFound(availableWifiList);
        }
    }

    private void onTimeout(List<ScanResult> availableWifiList) {
        Log.d(TAG, "onTimeout availableWifiList = " + availableWifiList);
        if (mCallback != null) {
            mCallback.onTimeout(availableWifiList);
        }
    }

    private void onError(int error) {
        if (mCallback != null) {
            mCallback.onError();
        }
    }

    private void onSuccess() {
        if (mCallback != null) {
            mCallback.onSuccess();
        }
    }

    private boolean checkGpsSwitcher() {
        // Below API 23 the check is skipped and the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return WifiConnectUtils.isGpsSwitchOn(mContext);
        }
        return true;
    }
}
