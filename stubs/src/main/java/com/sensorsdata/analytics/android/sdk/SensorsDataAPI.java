// Stand-in for Sensors Analytics' SensorsDataAPI (com.sensorsdata.analytics.android.sdk). Each event (event name,
// time, distinct id, the super properties and its own properties) is kept and sent on a background thread as a JSON
// array in an HTTP POST to the configured server URL; events stay kept until a send succeeds, failures are ignored.
// Before startWithConfigOptions events are dropped, as in the SDK.
package com.sensorsdata.analytics.android.sdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorsDataAPI {
    private static final String TAG = "SA.SensorsDataAPI";
    private static volatile SensorsDataAPI instance;

    private final SAConfigOptions options;
    private final String distinctId;
    private final JSONObject superProperties = new JSONObject();
    /**
     * Kept only in memory, so unsent events are lost when the process ends; the real SDK keeps
     * them in a local database until sent.
     */
    private final List<JSONObject> pending = new ArrayList<>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private SensorsDataAPI(Context context, SAConfigOptions options) {
        this.options = options;
        distinctId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (options.trackAppCrash) {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                try {
                    track("AppCrashed", new JSONObject().put("app_crashed_reason", Log.getStackTraceString(error)));
                } catch (JSONException ignored) {
                }
                if (previous != null) previous.uncaughtException(thread, error);
            });
        }
    }

    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        if (instance == null) instance = new SensorsDataAPI(context.getApplicationContext(), options);
    }

    /** Before startWithConfigOptions an instance that keeps nothing. */
    public static SensorsDataAPI sharedInstance() {
        SensorsDataAPI api = instance;
        return api != null ? api : new SensorsDataAPI();
    }

    private SensorsDataAPI() {
        options = null;
        distinctId = null;
    }

    public void registerSuperProperties(JSONObject properties) {
        if (properties == null) return;
        synchronized (superProperties) {
            try {
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    superProperties.put(key, properties.opt(key));
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public void track(String eventName, JSONObject properties) {
        if (options == null) return;
        try {
            JSONObject merged = new JSONObject();
            synchronized (superProperties) {
                for (Iterator<String> keys = superProperties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, superProperties.opt(key));
                }
            }
            if (properties != null) {
                for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, properties.opt(key));
                }
            }
            // No preset properties such as $os, $model or $app_version are added, unlike the real
            // SDK, which puts them on each event.
            JSONObject event = new JSONObject()
                    .put("type", "track")
                    .put("event", eventName)
                    .put("time", System.currentTimeMillis())
                    .put("distinct_id", distinctId)
                    .put("properties", merged);
            if (options.logEnabled) Log.i(TAG, event.toString());
            synchronized (pending) {
                pending.add(event);
            }
            // Each event schedules its own send, where the real SDK sends once enough events are
            // kept or its flush interval passes.
            sender.execute(this::flush);
        } catch (JSONException ignored) {
        }
    }

    private void flush() {
        List<JSONObject> batch;
        synchronized (pending) {
            if (pending.isEmpty() || options.serverUrl == null || options.serverUrl.isEmpty()) return;
            batch = new ArrayList<>(pending);
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(options.serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                // The batch goes as plain JSON, where the real SDK sends it gzip-compressed and
                // Base64-encoded in a form field.
                out.write(new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 200 && code < 300) {
                synchronized (pending) {
                    pending.removeAll(batch);
                }
            }
        } catch (Exception e) {
            if (options.logEnabled) Log.i(TAG, "send failed: " + e);
        }
    }
}
