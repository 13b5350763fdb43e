/*
 * Lazily builds one Retrofit service against RetrofitConfig.baseUrl and hands the same instance to
 * every caller.
 */
package com.hc.unit_webview.net.model;

import com.hc.unit_webview.net.retrofit.RetrofitConfig;
import com.hc.unit_webview.net.retrofit.RetrofitHelper;

public class WebviewViewModel {
    private static volatile WebviewViewModel instance;
    private final WvApiService apiService;

    private WebviewViewModel() {
        apiService = (WvApiService) new RetrofitHelper.Builder().setBaseUrl(RetrofitConfig.baseUrl).build().createService(WvApiService.class);
    }

    public static WebviewViewModel getInstance() {
        // With double-checked locking, the volatile field lets later calls skip the lock. The
        // second check stops two racing threads from both constructing.
        if (instance == null) {
            synchronized (WebviewViewModel.class) {
                if (instance == null) {
                    instance = new WebviewViewModel();
                }
            }
        }
        return instance;
    }

    public WvApiService getApiService() {
        return apiService;
    }
}
