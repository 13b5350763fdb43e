package com.hc.intelli_easy.init;

import android.app.Application;

/**
 * The application context for code that has none at hand; App sets it first thing in onCreate.
 */
public class GlobalContext {
    public static Application context;
    private static String appEnv;

    public static Application getContext() {
        return context;
    }

    public static void setContext(Application application) {
        context = application;
    }

    public static void setAppEnv(String env) {
        appEnv = env;
    }
}
