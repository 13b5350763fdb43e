/*
 * Provides static logging that every other class here calls. Each method returns at once when
 * bPrintAppLog is false. Otherwise it turns a null message into "", appends " tid=" plus the
 * current thread id, writes to android.util.Log and forwards the same text to the optional
 * Callback. The overloads that take a Throwable print the stack trace into the message and then
 * delegate to the two-argument e or i. Only e writes at error level; v, d, w and i all write at
 * warn level.
 */
package com.zalneto.qhsdr.device.connector.wifi.connect_wifi.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {

    public static final String TAG = "Log";

    public static boolean bPrintAppLog = true;

    /**
     * The listener receives exactly the text sent to logcat, including the tid suffix.
     */
    public interface Callback {
        void onLog(String tag, String msg);
    }

    public static boolean isLog() {
        return bPrintAppLog;
    }

    /**
     * Holds a single listener, which setCallback replaces; passing null stops the forwarding. The
     * listener is invoked on whichever thread logs.
     */
    private static Callback sCallback;

    public static void setCallback(Callback callback) {
        sCallback = callback;
    }

    private static void onCallback(String tag, String msg) {
        if (sCallback != null) {
            sCallback.onLog(tag, msg);
        }
    }

    public static void v(String tag, String s) {
        if (!isLog()) {
            return;
        }

        if (s == null) {
            s = "";
        }

        // For example, a message "scan" logged on thread 2 becomes "scan tid=2".
        s += " tid=" + Thread.currentThread().getId();

        if (bPrintAppLog) {
            android.util.Log.w(tag, s);
        }

        onCallback(tag, s);
    }

    public static void e(String tag, String s, Throwable e) {
        if (!isLog()) {
            return;
        }

        if (s == null) {
            s = "";
        }

        // The delegate e(tag, s) appends the tid again, so the text ends up as "getProp tid=5  --
        // <trace> tid=5".
        s += " tid=" + Thread.currentThread().getId();

        StringWriter writer = new StringWriter();
        writer.append(s).append("  --  ");
        if (e != null) {
            e.printStackTrace(new PrintWriter(writer));
        }
        e(tag, writer.toString());
    }

    public static void e(String tag, String s) {
        if (!isLog()) {
            return;
        }
        if (s == null) {
            s = "";
        }
        s += " tid=" + Thread.currentThread().getId();

        if (bPrintAppLog) {
            android.util.Log.e(tag, s);
        }

        onCallback(tag, s);
    }

    public static void i(String tag, String s, Throwable e) {
        if (!isLog()) {
            return;
        }

        if (s == null) {
            s = "";
        }

        s += " tid=" + Thread.currentThread().getId();

        StringWriter writer = new StringWriter();
        // Unlike e, no separator is placed between the message and the trace, and the delegate
        // i(tag, s) writes at warn level.
        writer.append(s);
        if (e != null) {
            e.printStackTrace(new PrintWriter(writer));
        }
        i(tag, writer.toString());
    }

    public static void d(String tag, String s) {

        if (!isLog()) {
            return;
        }

        if (s == null) {
            s = "";
        }
        s += " tid=" + Thread.currentThread().getId();

        if (bPrintAppLog) {
            android.util.Log.w(tag, s);
        }

        onCallback(tag, s);
    }

    public static void w(String tag, String s) {

        if (!isLog()) {
            return;
        }

        if (s == null) {
            s = "";
        }
        s += " tid=" + Thread.currentThread().getId();

        if (bPrintAppLog) {
            android.util.Log.w(tag, s);
        }

        onCallback(tag, s);
    }

    public static void i(String tag, String s) {
        if (!isLog()) {
            return;
        }
        if (s == null) {
            s = "";
        }
        s += " tid=" + Thread.currentThread().getId();
        if (bPrintAppLog) {
            android.util.Log.w(tag, s);
        }
        onCallback(tag, s);
    }
}
