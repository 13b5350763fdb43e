/*
 * Watches supplicant state broadcasts while connecting to one SSID and reports a suspected wrong
 * password through ICallback. startMonitor stores the target SSID and registers a receiver. Each
 * broadcast is checked against the current access point via WifiConnectUtils, then its state is
 * recorded and FOUR_WAY_HANDSHAKE events are counted. The caller polls checkPasswordError to judge
 * by that count, and stopMonitor clears the state and unregisters. The receiver and the public
 * methods share mSupplicantState and mHandshakeCount.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

public class WifiConnectMonitor {
    private static final String TAG = "WifiConnectMonitor";
    /**
     * With 3, checkPasswordError returns true after three or more handshakes if the last state is
     * still FOUR_WAY_HANDSHAKE; two handshakes return false.
     */
    private static final int HANDSHAKE_COUNT_MAX = 3;
    private Context mContext;
    private ICallback mCallback;
    /**
     * While this is null or empty, the receiver ignores every broadcast.
     */
    private String mSsidNeedConnect;
    private SupplicantState mSupplicantState;
    /**
     * Only stopMonitor resets this, so a second startMonitor without a stop keeps counting from
     * the old value.
     */
    private int mHandshakeCount;
    private WifiInfoListener31 mWifiInfoListener31 = null;
    private BroadcastReceiver mConnectMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            // Any Throwable, including from the lookups below, is logged so it never leaves
            // onReceive.
            try {
                if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                    if (!TextUtils.isEmpty(WifiConnectMonitor.this.mSsidNeedConnect)) {
                        // Only events for the target network count, so broadcasts about other
                        // networks change neither the state nor the counter.
                        if (WifiConnectUtils.isCurrentConnectedOrConnectingAP(WifiConnectMonitor.this.mContext, WifiConnectMonitor.this.mSsidNeedConnect, WifiConnectMonitor.this.mWifiInfoListener31)) {
                            SupplicantState now = null;

                            // This WifiInfo state is only logged; every decision below uses the
                            // broadcast's own new state.
                            WifiInfo wifiInfo = WifiConnectUtils.getWifiInfoForCurrent(WifiConnectMonitor.this.mContext, WifiConnectMonitor.this.mWifiInfoListener31);
                            if (wifiInfo != null) {
                                now = wifiInfo.getSupplicantState();
                            }

                            WifiConnectMonitor.this.mSupplicantState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                            // Defaults to -1 when the extra is absent, which never equals
                            // ERROR_AUTHENTICATING, so DISCONNECTED then reports nothing.
                            int errorCode = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                            com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log.d(TAG, "SUPPLICANT_STATE_CHANGED_ACTION state = " + WifiConnectMonitor.this.mSupplicantState + " connect = " + now + " errorCode = " + errorCode);
                            com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log.d(TAG, intent.toString());
                            // If the new-state extra is missing, switching on null throws and the
                            // catch below logs it.
                            switch(WifiConnectMonitor.this.mSupplicantState) {
                                case DISCONNECTED:
                                    // On API 28 and above this branch never reports, which leaves
                                    // checkPasswordError's handshake count as the only check here.
                                    if (errorCode == WifiManager.ERROR_AUTHENTICATING && Build.VERSION.SDK_INT < 28) {
                                        WifiConnectMonitor.this.onPasswordError();
                                    }
                                    break;
                                // States not handled here still overwrite mSupplicantState above,
                                // which makes checkPasswordError return false.
                                case FOUR_WAY_HANDSHAKE:
                                    WifiConnectMonitor.this.mHandshakeCount++;
                                    com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log.d(TAG, "SUPPLICANT_STATE_CHANGED_ACTION FOUR_WAY_HANDSHAKE mHandshakeCount = " + WifiConnectMonitor.this.mHandshakeCount);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "mConnectMonitor onReceive", e);
            }

        }
    };

    public WifiConnectMonitor(Context context, WifiInfoListener31 listener) {
        this.mContext = context;
        this.mWifiInfoListener31 = listener;
    }

    private void onPasswordError() {
        Log.d(TAG, "onPasswordError");
        if (this.mCallback != null) {
            this.mCallback.onPasswordError(this.mSsidNeedConnect);
        }
    }

    /**
     * Returns false when registration throws, but startMonitor ignores that, so a failed
     * registration leaves monitoring off without notice.
     */
    private boolean registerMonitor() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        boolean success = false;

        try {
            this.mContext.registerReceiver(this.mConnectMonitor, filter);
            success = true;
        } catch (Exception e) {
            Log.e(TAG, "startMonitor" + e);
        }

        return success;
    }

    /**
     * Unregistering a receiver that was never registered throws, and this is logged and swallowed,
     * so stopMonitor still works after a failed start.
     */
    private void unregisterMonitor() {
        try {
            this.mContext.unregisterReceiver(this.mConnectMonitor);
        } catch (Exception e) {
            Log.e(TAG, "unregisterMonitor" + e);
        }

    }

    /**
     * When true, the callback has already been fired, so the caller should not report the error
     * again.
     */
    public boolean checkPasswordError() {
        Log.d(TAG, "checkPasswordError mSupplicantState = " + this.mSupplicantState + " mHandshakeCount = " + this.mHandshakeCount);
        if (this.mSupplicantState != null && this.mSupplicantState == SupplicantState.FOUR_WAY_HANDSHAKE && this.mHandshakeCount >= HANDSHAKE_COUNT_MAX) {
            this.onPasswordError();
            return true;
        } else {
            return false;
        }
    }

    /**
     * With a null callback, password errors are only logged.
     */
    public void setCallback(ICallback callback) {
        this.mCallback = callback;
    }

    /**
     * The SSID is set before registering so that the first broadcast is already filtered against
     * it.
     */
    public void startMonitor(String ssid) {
        this.mSsidNeedConnect = ssid;
        this.registerMonitor();
    }

    /**
     * The target SSID is kept, and only the state and counter are reset.
     */
    public void stopMonitor() {
        this.mSupplicantState = null;
        this.mHandshakeCount = 0;
        this.unregisterMonitor();
    }

    public interface ICallback {
        void onPasswordError(String ssid);
    }
}
