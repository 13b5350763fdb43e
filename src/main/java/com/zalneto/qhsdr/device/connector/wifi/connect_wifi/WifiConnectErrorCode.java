/*
 * Holds integer status codes for Wi-Fi setup as public constants, grouped by their hundreds digit
 * so a caller can tell the stage from the value.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

public class WifiConnectErrorCode {
    /**
     * Values 1 to 3 cover device prerequisites: the location permission, the location switch and
     * the Wi-Fi switch.
     */
    public static final int ERROR_CODE_COMMON_NEED_ALLOW_LOCATION_PERMISSION = 1;
    public static final int ERROR_CODE_COMMON_NEED_OPEN_LOCATION_SWITCHER = 2;
    public static final int ERROR_CODE_COMMON_NEED_OPEN_WIFI_SWITCHER = 3;
    /**
     * The 100 block reports scan results, with 100 itself meaning success.
     */
    public static final int ERROR_CODE_SCAN_SUCCESS = 100;
    public static final int ERROR_CODE_SCAN_FAILED_UNKNOWN = 101;
    public static final int ERROR_CODE_SCAN_API_FAILED = 102;
    /**
     * The 200 block reports connection results, 200 meaning success and the rest naming a failure
     * reason.
     */
    public static final int ERROR_CODE_CONNECT_SUCCESS = 200;
    public static final int ERROR_CODE_CONNECT_FAILED_UNKNOWN = 201;
    public static final int ERROR_CODE_CONNECT_FAILED_HAS_SAVE_TO_WLAN = 202;
    public static final int ERROR_CODE_CONNECT_FAILED_PASSWORD_ERROR = 203;
    public static final int ERROR_CODE_CONNECT_FAILED_SECURITY_PERMISSION_EXCEPTION = 204;
    public static final int ERROR_CODE_CONNECT_FAILED_SSID_INVALID = 205;
    public static final int ERROR_CODE_CONNECT_FAILED_TIME_OUT = 206;
    public static final int ERROR_CODE_CONNECT_FAILED_CAN_NOT_SCAN_WIFI = 207;
    public static final int ERROR_CODE_BIND_PROCESS_WIFI_TIMEOUT = 209;
    public static final int ERROR_CODE_CONNECT_FAILED_NEED_FORCE_MANUALLY = 210;
    /**
     * Cancellation stands alone at 300, outside the scan and connect blocks.
     */
    public static final int ERROR_CODE_CONNECT_CANCEL = 300;
}
