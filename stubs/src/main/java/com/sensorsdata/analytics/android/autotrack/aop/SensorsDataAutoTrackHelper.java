package com.sensorsdata.analytics.android.autotrack.aop;

import android.content.DialogInterface;

/**
 * Stands in for the Sensors Analytics SDK's SensorsDataAutoTrackHelper (the click hook its build plug-in inserted into
 * dialog buttons). Only the member com.hc.unit_webview calls, and it keeps no events yet; issue 3's Sensors stand-in
 * replaces this file.
 */
public class SensorsDataAutoTrackHelper {
    public static void trackDialog(DialogInterface dialog, int which) {
    }
}
