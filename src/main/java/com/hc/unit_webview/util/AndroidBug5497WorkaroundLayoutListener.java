/*
 * Global-layout callback for AndroidBug5497Workaround: on the first pass with heightPending set,
 * it records contentView's height as usableHeight before adjusting, so a restore height exists. On
 * every pass, it then re-checks the keyboard state.
 */
package com.hc.unit_webview.util;

import android.view.ViewTreeObserver;

class AndroidBug5497WorkaroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public AndroidBug5497Workaround workaround;

    @Override
    public void onGlobalLayout() {
        if (AndroidBug5497Workaround.isHeightPending(workaround)) {
            AndroidBug5497Workaround.setUsableHeight(workaround, AndroidBug5497Workaround.getContentView(workaround).getHeight());
            AndroidBug5497Workaround.setHeightPending(workaround, false);
        }

        AndroidBug5497Workaround.triggerAdjust(workaround);
    }
}
