// Stand-in for the Flutter embedding's FlutterActivityLaunchConfigs (io.flutter.embedding.android).
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode {
        opaque,
        transparent
    }
}
