// Stand-in for JPush's JPushInterface (cn.jpush.android.api). No push server is reached: init (once the user has
// consented through JCollectionAuth) makes the registration id, once per install, keeps it in SharedPreferences and
// tells the app's JPushMessageReceiver (the receiver for ACTION_RECEIVER_MESSAGE) through onRegister.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.data.JPushConfig;

import java.util.UUID;

public class JPushInterface {
    public static final String ACTION_RECEIVER_MESSAGE = "cn.jpush.android.intent.RECEIVER_MESSAGE";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String TAG = "JPush";
    private static volatile boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context, JPushConfig config) {
        if (!JCollectionAuth.getAuth(context)) {
            Log.w(TAG, "init skipped: the user has not consented (JCollectionAuth.setAuth)");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_REGISTRATION_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, id).apply();
        }
        if (debug) Log.d(TAG, "registered " + id + " for app key " + config.getjAppKey());
        context.sendBroadcast(new Intent(ACTION_RECEIVER_MESSAGE)
                .setPackage(context.getPackageName())
                .addCategory(context.getPackageName())
                .putExtra(EXTRA_REGISTRATION_ID, id));
    }

    /** Empty until init has run with the user's consent. */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
    }

    /** There is no launcher badge to set on this host. */
    public static void setBadgeNumber(Context context, int num) {
    }
}
