// Stand-in for the GeneratedPluginRegistrant that the Flutter tool writes into a host app: it registers the app's own
// Flutter plug-in.
package io.flutter.plugins;

import com.hc.module_bridge.ModuleBridgePlugin;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new ModuleBridgePlugin());
    }
}
