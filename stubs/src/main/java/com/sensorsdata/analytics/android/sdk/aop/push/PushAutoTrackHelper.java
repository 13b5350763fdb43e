// Stand-in for Sensors Analytics' PushAutoTrackHelper (com.sensorsdata.analytics.android.sdk.aop.push), whose calls its
// build plug-in left in the code: an opened push notification is tracked as $AppPushClick, whether it comes as the
// JPush callback or as a broadcast or intent carrying JPush's notification extras.
package com.sensorsdata.analytics.android.sdk.aop.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class PushAutoTrackHelper {
    private static final String JPUSH_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    private static final String JPUSH_ALERT = "cn.jpush.android.ALERT";
    private static final String JPUSH_EXTRA = "cn.jpush.android.EXTRA";

    public static void onBroadcastReceiver(BroadcastReceiver receiver, Context context, Intent intent) {
        trackPushIntent(intent);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        trackPushIntent(intent);
    }

    public static void trackJPushAppOpenNotification(String extras, String title, String content, String appPushServiceName) {
        try {
            SensorsDataAPI.sharedInstance().track("$AppPushClick", new JSONObject()
                    .put("$app_push_msg_title", title)
                    .put("$app_push_msg_content", content)
                    .put("$app_push_extras", extras)
                    .put("$app_push_service_name", appPushServiceName != null ? appPushServiceName : "JPush"));
        } catch (JSONException ignored) {
        }
    }

    private static void trackPushIntent(Intent intent) {
        if (intent != null && (intent.hasExtra(JPUSH_TITLE) || intent.hasExtra(JPUSH_ALERT))) {
            trackJPushAppOpenNotification(intent.getStringExtra(JPUSH_EXTRA), intent.getStringExtra(JPUSH_TITLE),
                    intent.getStringExtra(JPUSH_ALERT), null);
        }
    }
}
