/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi;

public abstract class WifiConnectBase {
}
