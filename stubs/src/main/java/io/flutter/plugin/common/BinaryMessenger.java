// Stand-in for the Flutter embedding's BinaryMessenger (io.flutter.plugin.common). There is no Dart VM here: the
// messenger carries MethodCalls, not encoded bytes, between the native side and whoever plays the Dart side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler for calls the Dart side sends on this channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side to Dart side: answers notImplemented when no Dart handler is set for the channel. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
