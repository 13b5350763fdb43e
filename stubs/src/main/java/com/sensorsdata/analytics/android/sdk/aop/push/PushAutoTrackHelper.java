// Placeholder for Sensors Analytics' PushAutoTrackHelper (its build plug-in left this call in DeviceConnector's
// Bluetooth-state receiver): a broadcast that carries no push notification is not tracked, so nothing is done here.
// The Sensors stand-in under stubs/ supersedes this file.
package com.sensorsdata.analytics.android.sdk.aop.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushAutoTrackHelper {
    public static void onBroadcastReceiver(BroadcastReceiver receiver, Context context, Intent intent) {
    }
}
