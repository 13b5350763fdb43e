// Stand-in for the Alipay SDK's AlipayApi (com.alipay.sdk.app): there is no Alipay client to register the app with.
package com.alipay.sdk.app;

import android.content.Context;

public class AlipayApi {
    public static void registerApp(Context context, String appId) {
    }
}
