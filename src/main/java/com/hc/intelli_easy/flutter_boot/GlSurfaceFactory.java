/*
 * Factory registered under the color-rectangle view type. It decodes creation arguments with
 * StandardMessageCodec and ignores both the id and the arguments.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class GlSurfaceFactory extends PlatformViewFactory {

    public GlSurfaceFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // Each create call builds a new GlSurface, so every Flutter widget instance gets its own
        // GL view.
        GlSurface glSurface = new GlSurface(context);
        return glSurface;
    }
}
