/*
 * Sets up FlutterBoost once for the app, with MyFlutterBoostDelegate handling navigation. It
 * passes shell arguments and a Dart entrypoint argument list, and turns debug logging on only for
 * debuggable builds. When the engine is ready, the callback stores it in the static flutterEngine
 * field, registers the generated plugins, and registers three platform view factories.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.hc.intelli_easy.init.GlobalContext;
import com.hc.intelli_easy.utils.ProxyUtil;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostSetupOptions;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.List;

public class FlutterBootInit {
    public static FlutterEngine flutterEngine;

    public static void init() {
        List<String> shellArgs = new ArrayList<>();
        shellArgs.add("--trace-systrace");
        shellArgs.add("--user-authorization-code=YOUR_AUTHORIZATION_CODE");

        // Tests the FLAG_DEBUGGABLE bit of the application flags, so logging follows the build's
        // debuggable setting.
        boolean debouggerable = ((GlobalContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        List<String> ls = new ArrayList<>();
        // The first Dart entrypoint argument is the proxy string that ProxyUtil reads from system
        // properties; the fixed strings follow it in this order.
        ls.add(ProxyUtil.getProxyFromSystemProperty());
        ls.add("I am from Android!");
        ls.add("--for-test");
        FlutterBoostSetupOptions options = new FlutterBoostSetupOptions.Builder()
                .dartEntrypointArgs(ls)
                .isDebugLoggingEnabled(debouggerable)
                .shellArgs(shellArgs.toArray(new String[shellArgs.size()]))
                .build();
        // flutterEngine stays null until this callback runs, so code that reads it must run after
        // setup has completed. Each view-type string registered below must match exactly the
        // string the Dart side uses when it asks for that platform view.
        FlutterBoost.instance().setup(GlobalContext.getContext(), new MyFlutterBoostDelegate(), engine -> {
            // FlutterEngine 初始化完成回调, 在这里注册插件和平台视图
            // 将FlutterEngine实例保存到全局变量
            flutterEngine = engine;
            Log.e("FlutterBootInit", "保存FlutterEngine实例成功");
            GeneratedPluginRegistrant.registerWith(engine);
            engine.getPlatformViewsController().getRegistry().registerViewFactory("<simple-text-view>", new TextViewFactory());
            engine.getPlatformViewsController().getRegistry().registerViewFactory("<runball-surface>", new RunBallViewFactory());
            engine.getPlatformViewsController().getRegistry().registerViewFactory("<color-rectangle>", new GlSurfaceFactory());
            engine.getPlugins();
            Log.e("FlutterBootInit", "================ ");
        }, options);
    }
}
