/*
 * Factory registered under the runball-surface view type. It decodes creation arguments with
 * StandardMessageCodec and returns a new RunBallView on every call.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class RunBallViewFactory extends PlatformViewFactory {

    public RunBallViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // The unchecked cast accepts null, but non-null arguments that are not a Map throw
        // ClassCastException.
        final Map<String, Object> creationParams = (Map<String, Object>) args;
        RunBallView runBallView = new RunBallView(context);
        return runBallView;
    }
}
