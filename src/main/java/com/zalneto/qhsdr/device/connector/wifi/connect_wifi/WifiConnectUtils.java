/*
 * Static helpers that read the device's current Wi-Fi state, filter and sort scan results, and
 * open system settings screens. The current SSID and WifiInfo are found through a chain of
 * sources: WifiManager, the active NetworkInfo, the capabilities of the process-bound or active
 * Network, and finally a WifiInfoListener31. Each later source is tried only when the earlier ones
 * gave nothing usable. SSIDs are compared after trimDoubleQuotes strips surrounding quotes,
 * because system APIs may report them quoted. Many methods catch Throwable, log it and return
 * null, false or a fallback value instead of throwing.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiConnectUtils {
    private static final String TAG = "WifiConnectUtils";

    /** Orders scan results by descending signal level. */
    public static class MyComparator implements Comparator<ScanResult>, Serializable {
        @Override
        public int compare(ScanResult n1, ScanResult n2) {
            // A stronger level sorts first, so with levels -40 and -70 the -40 entry gets -1 and
            // is placed ahead. Equal levels return 0, and Collections.sort, being stable, keeps
            // their scan order.
            if (n1.level > n2.level) {
                return -1;
            }
            if (n1.level < n2.level) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Returns on the first entry whose quote-trimmed SSID equals the target. Null entries are
     * skipped, and an empty or null target never matches because isSameSsid rejects empty values.
     */
    public static boolean checkScanResultContainTargetSsid(List<ScanResult> scanResults, String targetSsid) {
        Log.d(TAG, "checkScanResultContainTargetSsid");
        if (scanResults == null) {
            return false;
        }
        for (ScanResult scanResult : scanResults) {
            if (scanResult != null && isSameSsid(targetSsid, scanResult.SSID)) {
                Log.d(TAG, "checkScanResultContainTargetSsid targetSsid = " + targetSsid);
                return true;
            }
        }
        return false;
    }

    public static boolean checkSsid(String ssid) {
        // "<unknown ssid>" is the placeholder Android reports when the real SSID is unavailable,
        // so it is treated like a missing value; the match ignores case.
        if (!TextUtils.isEmpty(ssid) && !ssid.equalsIgnoreCase("<unknown ssid>")) {
            return true;
        }
        Log.d(TAG, "checkSsid false ssid = " + ssid);
        return false;
    }

    public static String getAPSsidForCurrent(Context context, WifiInfoListener31 wifiInfoListener) {
        String ret = null;
        // checkSsid(null) is always false, so WifiManager is always the first source queried.
        if (!checkSsid(null)) {
            ret = getCurrentWifiSsidFromWifiInfo(context);
        }
        // Each fallback runs only while the value so far is null, empty or the placeholder. If all
        // four sources fail, the last one's result is returned as is, which may be null.
        if (!checkSsid(ret)) {
            ret = getCurrentWifiSsidFromNetworkInfo(context);
        }
        if (!checkSsid(ret)) {
            ret = getCurrentWifiSsidFromNetwork(context);
        }
        if (!checkSsid(ret)) {
            ret = getCurrentWifiSsidFromNetworkCallback(wifiInfoListener);
        }
        Log.d(TAG, "getAPSsidForCurrent ret = " + ret);
        return ret;
    }

    @SuppressLint("MissingPermission")
    public static List<ScanResult> getAvailableWifiList(Context context, String[] ssidFilterArray) {
        // Returns null rather than an empty list both when WifiManager is absent and when no entry
        // passes the filters; callers must handle null.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return null;
        }
        List<ScanResult> scanResults = null;
        try {
            scanResults = wifiManager.getScanResults();
            Log.d(TAG, "getAvailableWifiList scanResult = " + scanResults);
        } catch (Throwable e) {
            Log.e(TAG, "getAvailableWifiList onReceive wifiManager.getScanResults()", e);
        }
        List<ScanResult> ret = null;
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);
                // An entry is kept only if it is well formed and its SSID passes the prefix
                // filter; isAvailableSsid returns null for a rejected SSID.
                if (!isInvalidScanResult(scanResult) && isAvailableSsid(scanResult.SSID, ssidFilterArray) != null) {
                    if (ret == null) {
                        ret = new ArrayList<>();
                    }
                    ret.add(scanResult);
                }
            }
        }
        if (ret != null) {
            // The list is sorted strongest signal first, using MyComparator.
            Collections.sort(ret, new MyComparator());
        }
        return ret;
    }

    public static WifiInfo getCurrentWifiInfoFromNetworkCallback(WifiInfoListener31 wifiInfoListener) {
        WifiInfo ret = null;
        try {
            // A null listener or a throwing listener is logged and yields null.
            ret = wifiInfoListener.getCurrentWifiInfo();
            Log.d(TAG, "getCurrentWifiInfoFromNetworkCallback ret = " + ret);
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentWifiInfoFromNetworkCallback", e);
        }
        return ret;
    }

    public static String getCurrentWifiSsidFromNetwork(Context context) {
        String ret = null;
        try {
            // NetworkCapabilities.getTransportInfo exists only from API 29, so older devices skip
            // to the final null.
            if (Build.VERSION.SDK_INT >= 29) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = getNetWorkForCurrentFromNetWork(context);
                Log.d(TAG, "getCurrentWifiSsidFromNetwork getActiveNetwork network = " + network);
                if (network != null) {
                    // If the network is not Wi-Fi, the cast throws; if its capabilities are null,
                    // the call throws. Either case is caught and gives null. A null transport info
                    // yields a null SSID.
                    WifiInfo wifiInfo = (WifiInfo) connectivityManager.getNetworkCapabilities(network).getTransportInfo();
                    Log.d(TAG, "getCurrentWifiSsidFromNetwork wifiInfo = " + wifiInfo);
                    ret = getCurrentWifiSsidFromWifiInfo(wifiInfo);
                    return ret;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentWifiSsidFromNetwork", e);
        }
        Log.d(TAG, "getCurrentWifiSsidFromNetwork ret = " + ret);
        return ret;
    }

    public static String getCurrentWifiSsidFromNetworkCallback(WifiInfoListener31 wifiInfoListener) {
        String ret = null;
        try {
            WifiInfo wifiInfo = wifiInfoListener.getCurrentWifiInfo();
            ret = getCurrentWifiSsidFromWifiInfo(wifiInfo);
            Log.d(TAG, "getCurrentWifiSsidFromNetworkCallback ret = " + ret);
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentWifiSsidFromNetworkCallback", e);
        }
        return ret;
    }

    public static String getCurrentWifiSsidFromNetworkInfo(Context context) {
        String ret = null;
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            Log.d(TAG, "getCurrentWifiSsidFromNetworkInfo networkInfo = " + networkInfo);
            // On Wi-Fi, getExtraInfo holds the SSID, usually quoted, so it is trimmed. A
            // disconnected or absent network leaves the result null.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getExtraInfo() != null) {
                ret = trimDoubleQuotes(networkInfo.getExtraInfo());
            }
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentWifiSsidFromNetworkInfo", e);
        }
        Log.d(TAG, "getCurrentWifiSsidFromNetworkInfo ret = " + ret);
        return ret;
    }

    public static String getCurrentWifiSsidFromWifiInfo(Context context) {
        String ret = null;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Log.d(TAG, "getCurrentWifiSsidFromWifiInfo wifiManager = " + wifiManager);
            // A null WifiManager makes this call throw; the exception is caught and the method
            // returns null.
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Log.d(TAG, "getCurrentWifiSsidFromWifiInfo wifiInfo = " + wifiInfo);
            ret = getCurrentWifiSsidFromWifiInfo(wifiInfo);
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentWifiSsidFromWifiInfo", e);
        }
        return ret;
    }

    @SuppressLint("MissingPermission")
    public static Network getNetWorkForCurrentFromNetWork(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // A network bound to the process, for example by bindProcessToNetwork, takes
                // precedence over the system default, so lookups follow the network this app
                // actually uses.
                Network network = connectivityManager.getBoundNetworkForProcess();
                Log.d(TAG, "getNetWorkForCurrentFromNetWork getBoundNetworkForProcess network = " + network);
                if (network == null) {
                    network = connectivityManager.getActiveNetwork();
                }
                Log.d(TAG, "getNetWorkForCurrentFromNetWork getActiveNetwork network = " + network);
                // Below API 23 neither call exists, and the method returns null.
                return network;
            }
        } catch (Throwable e) {
            Log.e(TAG, "getNetWorkForCurrentFromNetWork", e);
        }
        return null;
    }

    public static WifiInfo getWifiInfoForCurrent(Context context, WifiInfoListener31 wifiInfoListener) {
        // Fallbacks are used only when a source returns null, not when its WifiInfo is unusable,
        // so any non-null WifiManager result ends the search.
        WifiInfo ret = getWifiInfoForCurrentFromWifiManager(context);
        if (ret == null) {
            ret = getWifiInfoForCurrentFromNetWork(context);
        }
        if (ret == null) {
            ret = getCurrentWifiInfoFromNetworkCallback(wifiInfoListener);
        }
        Log.d(TAG, "getWifiInfoForCurrent ret = " + ret);
        return ret;
    }

    public static WifiInfo getWifiInfoForCurrentFromNetWork(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                Network network = getNetWorkForCurrentFromNetWork(context);
                Log.d(TAG, "getWifiInfoForCurrentFromNetWork getActiveNetwork network = " + network);
                if (network != null) {
                    WifiInfo wifiInfo = (WifiInfo) connectivityManager.getNetworkCapabilities(network).getTransportInfo();
                    Log.d(TAG, "getWifiInfoForCurrentFromNetWork wifiInfo = " + wifiInfo);
                    return wifiInfo;
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "getWifiInfoForCurrentFromNetWork", e);
        }
        return null;
    }

    public static WifiInfo getWifiInfoForCurrentFromWifiManager(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            return wifiManager.getConnectionInfo();
        } catch (Throwable e) {
            Log.e(TAG, "getWifiInfoForCurrentFromWifiManager", e);
            return null;
        }
    }

    public static boolean gotoGpsSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            // The same applies to the other settings intents.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "gotoGpsSettings", e);
            return false;
        }
    }

    public static boolean gotoManageWriteSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI limits the write-settings screen to this app.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "gotoManageWriteSettings", e);
            // If the write-settings screen cannot be opened, the app details screen is tried, and
            // its result becomes the result of this method.
            return gotoPermissionSettings(context);
        }
    }

    public static boolean gotoPermissionSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens this app's details page, where the user can grant permissions.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "gotoPermissionSettings", e);
            return false;
        }
    }

    public static boolean gotoWifiSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "gotoWifiSettings", e);
            return false;
        }
    }

    public static String isAvailableSsid(String ssidSource, String[] ssidFilterArray) {
        // Example: "\"Cam_01\"" is trimmed to "Cam_01". With filters {"Cam"} it matches as a
        // prefix and "Cam_01" is returned; with filters {"Dash"} the result is null.
        String ssidSourceTemp = trimDoubleQuotes(ssidSource);
        if (ssidSourceTemp == null) {
            return null;
        }
        if (ssidFilterArray != null) {
            for (String ssidFilter : ssidFilterArray) {
                // Empty filter strings are ignored. A non-null but empty filter array rejects
                // every SSID, while a null array accepts all of them.
                if (!TextUtils.isEmpty(ssidFilter) && ssidSourceTemp.indexOf(ssidFilter) == 0) {
                    return ssidSourceTemp;
                }
            }
            return null;
        }
        return ssidSourceTemp;
    }

    public static boolean isCurrentConnectedAP(Context context, String targetSsid, WifiInfoListener31 wifiInfoListener) {
        Log.d(TAG, "isCurrentConnectedAP ssid = " + targetSsid);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        Log.d(TAG, "isCurrentConnectedAP wifiManager = " + wifiManager);
        if (wifiManager == null) {
            return false;
        }
        // A connection counts only when Wi-Fi is on and the supplicant reports COMPLETED, meaning
        // association and authentication have finished.
        if (wifiManager.isWifiEnabled()) {
            Log.d(TAG, "isCurrentConnectedAP isWifiEnabled ");
            WifiInfo wifiInfo = getWifiInfoForCurrent(context, wifiInfoListener);
            Log.d(TAG, "isCurrentConnectedAP wifiInfo = " + wifiInfo);
            if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                String currSsid = getAPSsidForCurrent(context, wifiInfoListener);
                Log.d(TAG, "isCurrentConnectedAP ssid = " + targetSsid + " curSsid = " + currSsid);
                // The comparison is exact and case-sensitive. Quotes are trimmed from the current
                // SSID but not from targetSsid, so a target of "\"Home\"" never equals a current
                // SSID of "Home".
                if (currSsid != null && currSsid.equals(targetSsid)) {
                    return true;
                }
            }
        } else {
            Log.d(TAG, "isCurrentConnectedAP isWifiEnabled = false!");
        }
        return false;
    }

    public static boolean isCurrentConnectedOrConnectingAP(Context context, String targetAPSsid, WifiInfoListener31 wifiInfoListener) {
        Log.d(TAG, "isCurrentConnectedOrConnectingAP ssid = " + targetAPSsid);
        // Unlike isCurrentConnectedAP, this checks neither whether Wi-Fi is on nor the supplicant
        // state, so a network that is still connecting matches on SSID alone.
        String currAPSsid = getAPSsidForCurrent(context, wifiInfoListener);
        Log.d(TAG, "isCurrentConnectedOrConnectingAP ssid = " + targetAPSsid + " curSsid = " + currAPSsid);
        if (currAPSsid == null || !currAPSsid.equals(targetAPSsid)) {
            return false;
        }
        return true;
    }

    public static boolean isEncrypted(String cap) {
        // The capabilities string from ScanResult lists security schemes, for example
        // "[WPA2-PSK-CCMP][ESS]"; any WEP or WPA token counts as encrypted, and null counts as
        // open.
        if (cap == null || (!cap.contains("WEP") && !cap.contains("WPA") && !cap.contains("WPA2"))) {
            return false;
        }
        return true;
    }

    /** Returns 1 if the network with the given SSID is encrypted, 0 if open, -1 if not found. */
    @SuppressLint("MissingPermission")
    public static int isEncrypted(Context context, String ssid) {
        List<ScanResult> scanResults = null;
        try {
            scanResults = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getScanResults();
            Log.d(TAG, "isEncrypted scanResult = " + scanResults);
        } catch (Throwable e) {
            Log.e(TAG, "isEncrypted", e);
        }
        if (scanResults != null) {
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);
                // The first entry whose quote-trimmed SSID equals ssid decides the result. The
                // SSID given here must be unquoted to match.
                if (ssid.equals(trimDoubleQuotes(scanResult.SSID))) {
                    boolean ret = isEncrypted(scanResult.capabilities);
                    Log.d(TAG, "isEncrypted isEncrypted = " + ret);
                    return ret ? 1 : 0;
                }
            }
        }
        return -1;
    }

    public static boolean isGpsSwitchOn(Context context) {
        try {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            Log.d(TAG, "isGpsSwitchOn locationMode = " + locationMode);
            // A value of 0 is Settings.Secure.LOCATION_MODE_OFF; any other mode counts as on.
            if (locationMode == 0) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "isGpsSwitchOn", e);
            // If the setting cannot be read, location is assumed on, so callers are not sent to
            // settings needlessly.
            return true;
        }
    }

    private static boolean isInvalidScanResult(ScanResult scanResult) {
        // Drops null or empty SSIDs, entries whose BSSID is all zeros, and entries whose frequency
        // is exactly 1000000.
        return scanResult == null || scanResult.SSID == null || scanResult.SSID.isEmpty() || "00:00:00:00:00:00".equals(scanResult.BSSID) || 1000000 == scanResult.frequency;
    }

    public static boolean isSameSsid(String ssid1, String ssid2) {
        Log.d(TAG, "isSameSsid ssid1 = " + ssid1 + " ssid2 = " + ssid2);
        if (TextUtils.isEmpty(ssid1) || TextUtils.isEmpty(ssid2)) {
            return false;
        }
        // Both values are trimmed before comparing, so "\"Home\"" and "Home" are the same; the
        // match is case-sensitive.
        return trimDoubleQuotes(ssid1).equals(trimDoubleQuotes(ssid2));
    }

    public static boolean isWifiEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        } catch (Throwable e) {
            Log.e(TAG, "isWifiEnabled", e);
            // When the state cannot be read, Wi-Fi is reported as enabled.
            return true;
        }
    }

    public static boolean openWifi(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // No exception handling here: a null WifiManager or a refused call propagates to the
        // caller, and the boolean is WifiManager's own result.
        return wifiManager.setWifiEnabled(true);
    }

    public static String trimDoubleQuotes(String ssid) {
        try {
            // Example: "\"Home\"" becomes "Home", while "Home" and null are returned unchanged. A
            // lone quote character makes substring(1, 0) throw, and the catch returns the input.
            return (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) ? ssid.substring(1, ssid.length() - 1) : ssid;
        } catch (Throwable e) {
            Log.e(TAG, "trimDoubleQuotes", e);
            return ssid;
        }
    }

    public static String getCurrentWifiSsidFromWifiInfo(WifiInfo wifiInfo) {
        String ret = null;
        try {
            if (wifiInfo == null) {
                Log.d(TAG, "getCurrentWifiSsidFromWifiInfo wifiInfo = null");
                return null;
            }
            // WifiInfo.getSSID returns the name quoted when it decodes as UTF-8, so the quotes are
            // stripped here.
            ret = trimDoubleQuotes(wifiInfo.getSSID());
            Log.d(TAG, "getCurrentWifiSsidFromWifiInfo ret = " + ret);
            return ret;
        } catch (Throwable e) {
            Log.e(TAG, "getCurrentWifiSsidFromWifiInfo", e);
            return ret;
        }
    }
}
