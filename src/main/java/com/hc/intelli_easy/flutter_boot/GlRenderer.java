/*
 * Clears a GL surface each frame to a colour that cycles every three seconds. It caps the frame
 * rate by sleeping on the render thread, and setFrameRate sets the interval that onDrawFrame waits
 * out.
 */
package com.hc.intelli_easy.flutter_boot;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Fills the surface with a colour that cycles over time, at no more than the set frame rate.
 */
public class GlRenderer implements GLSurfaceView.Renderer {
    private long frameIntervalMs = 16L;
    private long lastFrameTime;

    public void setFrameRate(long frameRate) {
        // Integer division: 30 gives 33 ms, anything over 1000 gives 0 and no waiting, and 0
        // throws ArithmeticException.
        frameIntervalMs = 1000L / frameRate;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Sleeps for whatever is left of the interval since the last frame. lastFrameTime starts
        // at 0, so the first frame never waits.
        long wait = frameIntervalMs - (SystemClock.uptimeMillis() - lastFrameTime);
        if (wait > 0) {
            SystemClock.sleep(wait);
        }
        lastFrameTime = SystemClock.uptimeMillis();
        // Fraction of a 3000 ms cycle: at uptime 4500 ms, 1500/3000 gives 0.5, so red and green
        // are both 0.5.
        float phase = (lastFrameTime % 3000L) / 3000f;
        GLES20.glClearColor(phase, 1f - phase, 0.5f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
