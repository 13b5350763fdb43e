/*
 * Callback for a Wi-Fi scan with four outcomes, two of which deliver the collected ScanResult
 * list.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

import android.net.wifi.ScanResult;

import java.util.List;

public interface IWifiScanCallback {
    void onFound(List<ScanResult> scanResults);
    void onTimeout(List<ScanResult> scanResults);
    void onError();
    void onSuccess();
}
