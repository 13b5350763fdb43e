// Stand-in for the GeneratedPluginRegistrant that the Flutter tool writes into a host app: it registers the app's own
// Flutter plug-in. The plug-in is looked up by name so that this file builds while com.hc.module_bridge is not yet
// in the build.
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            flutterEngine.getPlugins().add((FlutterPlugin) Class.forName("com.hc.module_bridge.ModuleBridgePlugin")
                    .getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin module_bridge, com.hc.module_bridge.ModuleBridgePlugin", e);
        }
    }
}
