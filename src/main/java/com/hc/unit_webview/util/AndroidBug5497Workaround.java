/*
 * Resizes a content FrameLayout so the page stays above the soft keyboard. On each global layout,
 * the companion listener calls adjustForKeyboard. That method measures the window's visible frame
 * and, only when that height has changed, compares it with the root view height to decide whether
 * the keyboard is up. When the keyboard is up, frameParams.height becomes the visible height plus
 * extraOffset. When it is down, usableHeight is restored; the listener records that value from
 * contentView once, while heightPending is true. contentView and frameParams must be set before
 * the first layout callback.
 */
package com.hc.unit_webview.util;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 解决 WebView 页面中软键盘遮挡输入框的问题
 * <p>
 * 原理：
 * 监听 contentView 的全局布局变化（键盘弹起/收起都会触发 layout）。
 * 当根视图高度与可见高度之差超过根视图高度的 1/4 时，判定键盘显示 → 把 content 的 FrameLayout 高度设为可见高度，再加上 extraOffset。
 * 键盘收起时恢复之前保存的 usableHeight。
 */
public final class AndroidBug5497Workaround {

    public View contentView;
    /**
     * Height restored when the keyboard hides; the listener fills it from contentView.getHeight()
     * while heightPending is set.
     */
    public int usableHeight;
    /**
     * Last visible height acted on; it starts at 0, so the first measurement counts as a change.
     */
    public int visibleHeight;
    public boolean heightPending;
    public FrameLayout.LayoutParams frameParams;
    /** 键盘弹起时在可见高度基础上额外增加的像素 */
    public int extraOffset;

    // 以下静态方法供布局监听器访问内部状态
    public static boolean isHeightPending(AndroidBug5497Workaround workaround) {
        return workaround.heightPending;
    }

    public static boolean setHeightPending(AndroidBug5497Workaround workaround, boolean heightPending) {
        workaround.heightPending = heightPending;
        return heightPending;
    }

    public static int setUsableHeight(AndroidBug5497Workaround workaround, int usableHeight) {
        workaround.usableHeight = usableHeight;
        return usableHeight;
    }

    public static View getContentView(AndroidBug5497Workaround workaround) {
        return workaround.contentView;
    }

    public static void triggerAdjust(AndroidBug5497Workaround workaround) {
        workaround.adjustForKeyboard();
    }

    /**
     * Height of the window area left uncovered by system bars and the keyboard, taken from the
     * visible display frame.
     */
    public final int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }

    public final void adjustForKeyboard() {
        int newVisibleHeight = getVisibleHeight();
        if (newVisibleHeight != visibleHeight) {
            // 可见高度变了，说明键盘弹起或收起
            int rootHeight = contentView.getRootView().getHeight();
            int heightDifference = rootHeight - newVisibleHeight;

            // Example: root 2000 and visible 1200 give a difference of 800, which is over 500, so
            // the height becomes 1200 + extraOffset; visible 1900 gives 100, which restores
            // usableHeight.
            if (heightDifference > (rootHeight / 4)) {
                // keyboard probably just became visible
                // 高度设为根视图高度减去键盘高度，再加上 extraOffset
                frameParams.height = rootHeight - heightDifference + extraOffset;
            } else {
                // keyboard probably just became hidden
                // 恢复原始可用高度
                frameParams.height = usableHeight;
            }
            contentView.requestLayout();
            // Remembering the handled height stops later layout passes from resizing again until
            // the visible frame actually changes.
            visibleHeight = newVisibleHeight;
        }

    }

}
