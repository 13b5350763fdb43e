/*
 * Builds a native TextView for Flutter platform views, with StandardMessageCodec decoding the
 * creation arguments into Java objects.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Creates a native TextView for each "simple-text-view" platform view; the creation argument
 * "text", when given, is its text.
 */
public class TextViewFactory extends PlatformViewFactory {

    public TextViewFactory() {
        super(StandardMessageCodec.INSTANCE);
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        TextView textView = new TextView(context);
        // Only a Map argument with a non-null text entry sets the text. Any value is turned into a
        // string, so 42 shows as "42", and any other argument leaves the view empty.
        if (args instanceof Map && ((Map<?, ?>) args).get("text") != null) {
            textView.setText(String.valueOf(((Map<?, ?>) args).get("text")));
        }
        // Each call returns a new wrapper around its own TextView.
        return new PlatformView() {
            @Override
            public View getView() {
                return textView;
            }

            @Override
            public void dispose() {
            }
        };
    }
}
