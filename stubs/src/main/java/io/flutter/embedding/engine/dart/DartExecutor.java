// Stand-in for the Flutter embedding's DartExecutor (io.flutter.embedding.engine.dart). No Dart code runs: a host or
// test plays the Dart side with setDartMethodCallHandler (answers the app's invokeMethod) and sendFromDart (reaches
// the handlers the app set on a channel).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> nativeHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) nativeHandlers.remove(channel);
        else nativeHandlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = dartHandlers.get(channel);
        }
        deliver(handler, call, result);
    }

    /** The Dart side's handler for calls the app makes on this channel; null removes it. */
    public synchronized void setDartMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }

    /** A call from the Dart side on this channel, answered by the handler the app set (notImplemented if none). */
    public void sendFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = nativeHandlers.get(channel);
        }
        deliver(handler, call, result);
    }

    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        MethodChannel.Result reply = result != null ? result : new MethodChannel.Result() {
            @Override
            public void success(Object r) {
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        };
        if (handler == null) reply.notImplemented();
        else handler.onMethodCall(call, reply);
    }
}
