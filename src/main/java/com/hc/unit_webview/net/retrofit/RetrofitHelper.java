/*
 * Wraps a Retrofit instance built from a base URL supplied by the caller. Builder collects the
 * URL, and build() passes it to the constructor, which creates a fresh OkHttp client and sets up
 * Gson parsing and RxJava 2 return types. Callers get service interfaces through createService. If
 * construction throws, the error is only logged and retrofit stays null, so createService returns
 * null instead of a proxy.
 */
package com.hc.unit_webview.net.retrofit;

import com.hc.unit_webview.net.retrofit.interceptor.GlobalHeaderInterceptor;
import com.hc.unit_webview.net.retrofit.interceptor.NetCheckInterceptor;
import com.hc.unit_webview.util.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {

    public static final String TAG = "RetrofitHelper";

    public Retrofit retrofit;


    public static class Builder {

        public String baseUrl;

        public static String getBaseUrl(Builder builder) {
            return builder.baseUrl;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public RetrofitHelper build() {
            return new RetrofitHelper(this);
        }
    }

    public RetrofitHelper(Builder builder) {
        // Any failure here, such as a null or malformed base URL, is caught below, so callers must
        // cope with a null retrofit.
        try {
            retrofit = new Retrofit.Builder()
                    .client(createOkHttpClient())
                    .baseUrl(Builder.getBaseUrl(builder))
                    //Gson转换工厂
                    .addConverterFactory(GsonConverterFactory.create())
                    //解析后的数据转成RxJava格式
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        } catch (Exception e) {
            LogUtil.log(TAG + e.toString());
        }
    }

    /**
     * 创建服务类
     *
     * @param service 服务类
     */
    public Object createService(Class service) {
        // Covers the case where the constructor's build failed; the caller must cast the returned
        // proxy to the interface type.
        if (retrofit == null) return null;
        return retrofit.create(service);
    }

    /**
     * Returns a new client on every call, so each RetrofitHelper gets its own connection pool and
     * settings.
     */
    public OkHttpClient createOkHttpClient() {
        // At Level.NONE the logging interceptor records nothing; raising the level turns on
        // traffic logging.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.NONE);

        // Application interceptors run in the order they are added, NetCheckInterceptor before
        // GlobalHeaderInterceptor, and both run before the network interceptor.
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(loggingInterceptor)
                .addInterceptor(new NetCheckInterceptor())
                //添加请求头拦截器
                .addInterceptor(new GlobalHeaderInterceptor())
                //设置连接超时时间
                .connectTimeout(RetrofitConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                //设置读取时间
                .readTimeout(RetrofitConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                //设置写入时间
                .writeTimeout(RetrofitConfig.DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                //使用系统DNS解析
                .dns(new Dns() {
                    @Override
                    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                        // Passes the lookup unchanged to OkHttp's system resolver; an
                        // UnknownHostException from it reaches BaseObserver.onError.
                        return SYSTEM.lookup(hostname);
                    }
                })
                //设置域名校验
                .hostnameVerifier(HTTPSTools.createHostnameVerifier(null))
                .retryOnConnectionFailure(true)//失败重试
                .build();
    }
}
