// Stand-in for the DouYin open SDK's DouYinOpenApiFactory (com.bytedance.sdk.open.douyin).
package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.aweme.init.DouYinOpenSDKConfig;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

public class DouYinOpenApiFactory {
    private static DouYinOpenSDKConfig config;

    public static boolean initConfig(DouYinOpenSDKConfig sdkConfig) {
        config = sdkConfig;
        return sdkConfig != null && sdkConfig.clientKey != null;
    }

    public static DouYinOpenApi create(Activity activity) {
        return new DouYinOpenApi(activity, config == null ? null : config.clientKey);
    }
}
