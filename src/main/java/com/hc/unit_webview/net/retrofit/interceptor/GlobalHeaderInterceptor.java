package com.hc.unit_webview.net.retrofit.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every request of this module carries: its answers are read as JSON.
 */
public class GlobalHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.header("Accept") != null) {
            return chain.proceed(request);
        }
        return chain.proceed(request.newBuilder().header("Accept", "application/json").build());
    }
}
