/*
 * Starts the Sensors Analytics SDK against the server URL taken from NetworkConfig. It enables
 * heat map, page-leave, auto-track, JS bridge and crash tracking, and turns logging off. It then
 * registers super properties that are attached to every later event.
 */
package com.hc.intelli_easy.utils.sensors;

import android.content.Context;

import com.hc.intelli_easy.network.NetworkConfig;
import com.hc.intelli_easy.utils.SpUtil;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorsSdk {
    public static void init(Context context){
        NetworkConfig config = NetworkConfig.INSTANCE;
        String SA_SERVER_URL = config.getSensorsUrl();
        SAConfigOptions saConfigOptions = new SAConfigOptions(SA_SERVER_URL);

        //打开 H5 界面元素点击采集功能
        saConfigOptions.enableHeatMap(true);
        //设置 页面停留时长 采集规则
        saConfigOptions.enableTrackPageLeave(true, true);

        // 打开自动采集
        saConfigOptions.setAutoTrackEventType(15);
        //关闭日志
        saConfigOptions.enableLog(false);
        //打开js数据打通
        saConfigOptions.enableJavaScriptBridge(true);

        //打开全埋点crash采集
        saConfigOptions.enableTrackAppCrash();

        //初始化 SDK
        SensorsDataAPI.startWithConfigOptions(context, saConfigOptions);

        // This runs after startWithConfigOptions because it uses sharedInstance. A JSONException
        // is printed and skips registration, but the SDK stays started.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform_type", "Android");//platform_type 为字符串类型
            jsonObject.put("platform", "Android");
            // is_login is true whenever a token value is non-null, even if that value is empty.
            boolean isLogin = SpUtil.INSTANCE.getToken() != null && SpUtil.INSTANCE.getToken() != null;
            jsonObject.put("is_login", isLogin);
            jsonObject.put("business_line", "样例业务线");
            // The product version is a fixed literal and is not read from the build.
            jsonObject.put("product_version", "2.4.0");
            SensorsDataAPI.sharedInstance().registerSuperProperties(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
