/*
 * Shared network constants: a mutable default base URL, a timeout in seconds and a cache size.
 */
package com.hc.unit_webview.net.retrofit;

/**
 * 网络请求配置类
 */
public class RetrofitConfig {


    public static String baseUrl = "http://api.service.example/";

    public static final int DEFAULT_TIMEOUT = 60;

    //最大缓存空间100M
    public static final int CACHE_SIZE = 100 * 1024 * 1024;
}
