// Stand-in for Flutter Boost (com.idlefish.flutterboost), a Flutter plug-in that is not served. There is no Flutter
// engine here: setup makes a stand-in FlutterEngine and runs the app's engine callback on it, open hands routes to
// the app's delegate, sendEventToFlutter goes to the Dart side on EVENT_CHANNEL, and a host or test playing the Dart
// side delivers its events to the app's listeners with sendEventFromFlutter and asks for native pages on ROUTER_CHANNEL.
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterBoost {
    public static final String ENGINE_ID = "flutter_boost_default_engine";
    /** The channel on which the Dart side receives sendEventToFlutter's events (method = key, arguments = args). */
    public static final String EVENT_CHANNEL = "flutter_boost/events";
    /** The channel on which the Dart side asks for a native page: pushNativeRoute{pageName, arguments}. */
    public static final String ROUTER_CHANNEL = "flutter_boost/router";
    private static final String TAG = "FlutterBoost";
    private static final FlutterBoost INSTANCE = new FlutterBoost();

    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private FlutterBoostDelegate delegate;
    private FlutterEngine engine;
    private Activity currentActivity;
    private boolean debugLogging;

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    public interface Callback {
        void onStart(FlutterEngine engine);
    }

    public void setup(Application application, FlutterBoostDelegate delegate, Callback callback,
                      FlutterBoostSetupOptions options) {
        this.delegate = delegate;
        debugLogging = options != null && options.isDebugLoggingEnabled();
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        engine = new FlutterEngine(application);
        engine.getDartExecutor().setMethodCallHandler(ROUTER_CHANNEL, (call, result) -> {
            if (!"pushNativeRoute".equals(call.method)) {
                result.notImplemented();
                return;
            }
            delegate.pushNativeRoute(new FlutterBoostRouteOptions.Builder().pageName(call.argument("pageName"))
                    .arguments(call.argument("arguments")).build());
            result.success(null);
        });
        if (callback != null) callback.onStart(engine);
    }

    /** The top activity of the app, or null when none is alive. */
    public Activity currentActivity() {
        return currentActivity;
    }

    public void open(FlutterBoostRouteOptions options) {
        log("open " + options.pageName());
        delegate.pushFlutterRoute(options);
    }

    public void sendEventToFlutter(String key, Map<String, Object> args) {
        log("event to Flutter " + key);
        if (engine != null) engine.getDartExecutor().invokeMethod(EVENT_CHANNEL, new MethodCall(key, args), null);
    }

    public synchronized ListenerRemover addEventListener(String key, EventListener listener) {
        List<EventListener> list = listeners.get(key);
        if (list == null) listeners.put(key, list = new ArrayList<>());
        list.add(listener);
        List<EventListener> added = list;
        return () -> {
            synchronized (this) {
                added.remove(listener);
            }
        };
    }

    /** An event the Dart side sends, handed to every listener the app added for key. */
    public void sendEventFromFlutter(String key, Map<String, Object> args) {
        log("event from Flutter " + key);
        List<EventListener> list;
        synchronized (this) {
            list = listeners.containsKey(key) ? new ArrayList<>(listeners.get(key)) : new ArrayList<>();
        }
        for (EventListener listener : list) listener.onEvent(key, args);
    }

    private void log(String message) {
        if (debugLogging) Log.d(TAG, message);
    }

    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) currentActivity = null;
        }
    }
}
