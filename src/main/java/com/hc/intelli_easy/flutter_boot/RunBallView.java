/*
 * Platform view that wraps one RunBall instance, created in the constructor with the given
 * context. getView always returns that same instance. dispose does nothing, and the other
 * lifecycle hooks only call the PlatformView defaults.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import io.flutter.plugin.platform.PlatformView;

class RunBallView implements PlatformView {

    private final RunBall view;

    public RunBallView(@NonNull Context context) {
        view = new RunBall(context);
    }

    @NonNull
    @Override
    public View getView() {
        return view;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void onFlutterViewAttached(@NonNull View view) {
        PlatformView.super.onFlutterViewAttached(view);
    }

    @Override
    public void onFlutterViewDetached() {
        PlatformView.super.onFlutterViewDetached();
    }

    @Override
    public void onInputConnectionLocked() {
        PlatformView.super.onInputConnectionLocked();
    }

    @Override
    public void onInputConnectionUnlocked() {
        PlatformView.super.onInputConnectionUnlocked();
    }
}
