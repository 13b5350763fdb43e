// Stand-in for the Flutter embedding's PlatformViewFactory (io.flutter.plugin.platform).
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    /**
     * Drops the codec, which Flutter's factory keeps.
     */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
