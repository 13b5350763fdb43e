/*
 * Routes FlutterBoost navigation. Flutter pages open in CustomFlutterBoostActivity when the route
 * is opaque and in TransparencyPageActivity otherwise, always reusing the cached engine. Native
 * routes open SecondWebActivity and pass it an OpenNewWeb built from the route arguments. Both
 * kinds of launch start from FlutterBoost's current activity, and popRoute returns false for every
 * route.
 */
package com.hc.intelli_easy.flutter_boot;

import android.content.Intent;
import android.util.Log;

import com.hc.intelli_easy.webview.activity.second.SecondWebActivity;
import com.hc.intelli_easy.webview.bean.OpenNewWeb;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostDelegate;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;
import com.idlefish.flutterboost.containers.FlutterBoostActivity;

import io.flutter.embedding.android.FlutterActivityLaunchConfigs;

import java.util.Map;

public class MyFlutterBoostDelegate implements FlutterBoostDelegate {
    @Override
    public void pushFlutterRoute(FlutterBoostRouteOptions options) {
        Class clazz = options.opaque() ? CustomFlutterBoostActivity.class : TransparencyPageActivity.class;
        // destroyEngineWithActivity(false) keeps the shared engine alive when this container
        // closes, so later pages can still use it.
        Intent intent = new FlutterBoostActivity.CachedEngineIntentBuilder(clazz)
                .destroyEngineWithActivity(false)
                .uniqueId(options.uniqueId())
                .backgroundMode(options.opaque() ? FlutterActivityLaunchConfigs.BackgroundMode.opaque : FlutterActivityLaunchConfigs.BackgroundMode.transparent)
                .url(options.pageName())
                .urlParams(options.arguments())
                .build(FlutterBoost.instance().currentActivity());
        FlutterBoost.instance().currentActivity().startActivity(intent);
    }

    @Override
    public boolean popRoute(FlutterBoostRouteOptions options) {
        return false;
    }

    @Override
    public void pushNativeRoute(FlutterBoostRouteOptions options) {
        Map<String, Object> params = options.arguments();
        // A native route with no arguments, or with empty arguments, opens nothing.
        if (params == null || params.isEmpty()) {
            return;
        }
        Intent intent = new Intent(FlutterBoost.instance().currentActivity(), SecondWebActivity.class);
        String url = (String) params.get("url");
        String title = (String) params.get("title");
        // Defaults apply only when a key is absent; a key that maps to null yields null. Each
        // value is cast to String, so a non-String value throws ClassCastException. For example,
        // {url: "u", barType: "1"} gets appBarHidden "1" and subtitle "".
        String appBarHidden = params.containsKey("appBarHidden") ? (String) params.get("appBarHidden") : "1";
        String barType = params.containsKey("barType") ? (String) params.get("barType") : "0";
        String subtitle = params.containsKey("subtitle") ? (String) params.get("subtitle") : "";
        Log.e("AAAAAAAAAAAAAA", "pushNativeRoute: url=" + url + " title=" + title+ " barType=" + barType+ " subtitle=" + subtitle);
        OpenNewWeb openNewWeb = new OpenNewWeb(url, appBarHidden, title, subtitle, barType);
        intent.putExtra("WEBVIEW_URL", openNewWeb);
        // 使用 requestCode 来区分不同的 Activity
        int requestCode = options.requestCode();
        // The result for this requestCode comes back to the current activity; if that is a
        // CustomFlutterBoostActivity, it passes the result to its callback.
        FlutterBoost.instance().currentActivity().startActivityForResult(intent, requestCode);
        // With barType "1" the launching activity is finished after the new one is started, so the
        // web page replaces it instead of stacking on top.
        if (barType.equals("1")) {
            FlutterBoost.instance().currentActivity().finish();
        }
    }
}
