/*
 * Platform view that shows a GLSurfaceView driven by a GlRenderer, with the renderer's frame rate
 * set to 60. The view is created in the constructor, and getView always returns that same
 * instance. The Flutter lifecycle hooks fall through to the interface defaults.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import io.flutter.plugin.platform.PlatformView;

public class GlSurface implements PlatformView {

    private final GLSurfaceView view;
    protected GlRenderer glRenderer;

    public GlSurface(Context context) {
        view = new GLSurfaceView(context);
        // The client version and the config chooser must both be set before setRenderer, because
        // GLSurfaceView rejects these calls once a renderer is attached.
        view.setEGLContextClientVersion(2);
        // Requests 8 bits each for red, green and blue, no alpha, a 16-bit depth buffer and no
        // stencil buffer.
        view.setEGLConfigChooser(8, 8, 8, 0, 16, 0);
        glRenderer = new GlRenderer();
        glRenderer.setFrameRate(60L);
        view.setRenderer(glRenderer);
        // Continuous mode redraws the frame over and over, not only when requestRender is called.
        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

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
